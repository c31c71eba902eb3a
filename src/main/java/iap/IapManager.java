/*
 * Runs in-app purchases through a BillingClient. init reads a public key from config, creates the
 * client and starts setup asynchronously; the setup callback sets initialized, and each public
 * operation first blocks in waitForSetup until then. purchaseProduct launches the purchase flow
 * and polls until onPurchaseFinished stores the response code and purchase in static fields; it
 * then verifies the purchase over HTTP and shows a result dialog. mapResponseCode turns raw
 * billing codes into the 101–105 values returned to callers. All state is static and shared by
 * every call, and registered activity listeners forward activity results and dispose the client on
 * destroy.
 */
package iap;

import android.app.Activity;
import android.content.Intent;

import analytics.AnalyticsManager;
import com.game.engine.ActivityCallbacks;
import app.AppContext;
import com.game.engine.ui.dialog.DialogBoxHandler;
import com.game.engine.ui.dialog.ProgressDialog;
import com.game.engine.ui.dialog.spinner.SpinnerDialog;
import app.editor.Logger;
import app.util.ParamMap;
import app.util.Utils2;
import com.game.engine.iap.billing.BillingClient;
import com.game.engine.iap.billing.BillingResult;
import com.game.engine.iap.billing.Inventory;
import com.game.engine.iap.billing.Purchase;
import com.game.engine.iap.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IapManager implements ActivityCallbacks, BillingClient.BillingListener
{
    /**
     * Created in init and set to null in onDestroy.
     */
    public static BillingClient billingClient;

    public static Activity activity;
    /**
     * Set true by the setup callback whether setup succeeded or failed, so waitForSetup returns
     * either way; each init resets it to false.
     */
    public static boolean initialized = false;

    /**
     * purchaseFinished, lastPurchase and responseCode pass a result from onPurchaseFinished to the
     * thread polling in purchaseProduct; responseCode holds a raw billing code except where this
     * class stores 105 or -1 directly.
     */
    public static boolean purchaseFinished = false;
    public static Purchase lastPurchase = null;
    public static int responseCode;

    /**
     * onResume dismisses progressDialog unless this flag is set, then clears it.
     */
    public static boolean dialogShown = false;
    public static ProgressDialog progressDialog;


    /**
     * client singleton instance
     */
    public static IapManager instance;
    /**
     * Creates the shared instance on the first call; that instance is both the purchase listener
     * and an activity listener.
     */
    public static IapManager getInstance()
    {
         return instance == null ? instance = new IapManager() : instance;
    }

    public static BillingClient getBillingClient()
    {
        return billingClient;
    }

    /**
     * Sets responseCode to 105 before the call and returns the mapped result, e.g. raw 0 becomes
     * 101; any exception is reported and returned as mapResponseCode(6), which is 105.
     */
    public static int consumePurchase(PurchaseRecord purchase)
    {
        Logger.log("IAP consume " + purchase.productId);
        waitForSetup();
        responseCode = 105;

        try
        {
            int ret = billingClient.service.consumePurchase(3, activity.getApplicationContext().getPackageName(), purchase.purchaseToken);

            if (ret == 0)
            {
                Logger.log("Successfully consumed purchase: " + purchase);
            }
            else
            {
                Logger.log("Error consuming consuming purchase " + purchase);
            }

            ret = mapResponseCode(ret);

            return ret;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Utils2.reportException("IAP->consume", ex);
            return mapResponseCode(6);
        }
    }

    /**
     * Fetches details and owned purchases for all ids in one inventory query; the array follows
     * the order of ids, and purchases is null for a product that is not owned. Any Throwable
     * returns null rather than a partial array.
     */
    public static IapProduct[] getProductInfo(String[] ids)
    {
        Logger.log("IAP getProductInfoById");
        waitForSetup();

        try
        {
            List<String> skuList = new ArrayList<String>();
            for (int i = 0; i < ids.length; i++)
            {
                skuList.add(ids[i]);
            }

            Inventory inv = billingClient.queryInventory(true, skuList);

            IapProduct[] res = new IapProduct[ids.length];
            for (int i = 0; i < ids.length; i++)
            {
                // An id with no details in the inventory makes the whole call end in the catch and
                // return null.
                SkuDetails skuDetails = inv.getSkuDetails(ids[i]);

                String name = skuDetails.getName();
                String productId = skuDetails.getProductId();
                String description = skuDetails.getDescription();
                String price = skuDetails.getPrice();
                String currencyCode = skuDetails.getCurrencyCode();

                PurchaseRecord purchaseRecord = null;
                Purchase purchase = inv.getPurchase(ids[i]);
                if(purchase != null) {
                    purchaseRecord = new PurchaseRecord(purchase.getOrderId(), purchase.getProductId(), purchase.getPurchaseTime(), purchase.getPurchaseState(), purchase.getDeveloperPayload(), purchase.getToken(), purchase.getOriginalJson(), purchase);
                }

                res[i] = new IapProduct(name, productId, description, price, currencyCode, purchaseRecord);
            }

            return res;

        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
            Utils2.reportException("IAP->getProductInfoById", ex);
            return null;
        }
    }

    /**
     * Returns the mapped form of the stored code, e.g. the -1 that purchaseProduct stores before
     * launching maps to 105.
     */
    public static int getResponseCode()
    {
        Logger.log("IAP getReponseCode, ActualResponse = " + responseCode);
        return mapResponseCode(responseCode);
    }

    /**
     * 0 becomes 101, 1 becomes 102, 7 becomes 103, 8 becomes 104, and every other value, negatives
     * included, becomes 105; purchaseProduct tests the results against 102 and 103.
     */
    public static int mapResponseCode(int originalResponse)
    {
        int r = originalResponse;

        if(originalResponse != 0){
            if(originalResponse == 1)
                r = 102;
            else if(originalResponse == 7)
                r = 103;
            else if(originalResponse == 8)
                r = 104;
            else
                r = 105;
        }
        else{
            r = 101;
        }

        return r;
    }

    public static void init()
    {
        Logger.log("IAP init");
        initialized = false;
        dialogShown = false;
        // A fresh listener is registered before the key check, so activity callbacks reach this
        // class even without a key; once setup has started, the shared instance is registered as
        // well.
        AppContext.activityListeners.add(new IapManager());

        try
        {
            // Without the key no client is created and initialized stays false, and only the setup
            // callback ever sets it.
            if (AppContext.config.get("iap_publickey") == null)
            {
                Logger.log("iap_publickey NOT FOUND !!!");
                return;
            }

            Logger.log("init IAP");

            // AppContext.context has to be an Activity here, because it is cast to one.
            activity = (Activity) AppContext.context;
            String base64EncodedPublicKey = (String)AppContext.config.get("iap_publickey");

            billingClient = new BillingClient(activity, base64EncodedPublicKey);

            billingClient.startSetup(new BillingClient.SetupListener()
            {
                @Override
                public void onSetupFinished(BillingResult result)
                {
                    // A null result is logged as success.
                    if (result != null && !result.isSuccess())
                    {
                        Logger.log("In-app Billing setup FAILED!!!!");
                    }
                    else
                    {
                        Logger.log("In-app Billing is set up OK");
                    }
                    // Set after logging whatever the outcome, so waiting callers are released;
                    // setSetupDone is guarded because onDestroy may already have cleared the
                    // client.
                    initialized = true;
                    if (getBillingClient() != null)
                    {
                        getBillingClient().setSetupDone(true);
                    }
                }
            });


            AppContext.activityListeners.add(getInstance());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Utils2.reportException("IAP->init", ex);
        }
    }

    @Override
    public void onDestroy(Object activity)
    {
        try
        {
            if (billingClient != null)
            {
                billingClient.dispose();
            }

            billingClient = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume(Object activity)
    {
        // When the activity comes back to the front, the shared progress dialog is closed unless
        // dialogShown was set; the flag is cleared so the next resume closes it again.
        if (!dialogShown && progressDialog != null)
        {
            progressDialog.setVisible(false);
            progressDialog.dismiss();
        }

        dialogShown = false;
    }

    @Override
    public void onStart() { }

    @Override
    public void onPause(Object activity)
    {

    }

    @Override
    public void onCreate(Object activity)
    {

    }

    @Override
    public void onStop() { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Object data)
    {
        try
        {
            Logger.log("IAP onActivityResult " + requestCode);

            // The billing client may call onPurchaseFinished from here; any throwable, including
            // one from a null client, is only printed.
            billingClient.handleActivityResult(requestCode, resultCode, (Intent)data);
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread, sleeping one second between checks, for as long as initialized is
     * false.
     */
    public static void waitForSetup()
    {
        if (!initialized)
        {
            Logger.log("IAP not initialized, waiting...");
        }

        while (!initialized)
        {
            Utils2.sleep(1000);
        }
    }

    public static PurchaseRecord purchaseProduct(String id, String purchaseInfo)
    {
        Logger.log("IAP purchaseProduct");
        waitForSetup();

        try
        {
            // The handoff fields are reset before launching, so values left by an earlier purchase
            // are not read as this one's result.
            purchaseFinished = false;
            responseCode = -1;
            lastPurchase = null;
            billingClient.launchPurchaseFlow(activity, id, "inapp", 100, getInstance(), purchaseInfo);

            // Polls once a second until onPurchaseFinished sets the flag.
            while (!purchaseFinished)
            {
                Utils2.sleep(1000);
            }

            boolean recovered = false;

            // No purchase and a mapped 103 mean the item is already owned: the purchase is fetched
            // through getProductInfo and marked recovered, so the dialog says it was bought
            // before.
            if (lastPurchase == null && getResponseCode() == 103)
            {
                // item already owned: recover the existing purchase
                IapProduct[] tmp = getProductInfo(new String[]{ id });
                if (tmp != null)
                {
                    recovered = true;
                    lastPurchase = (Purchase)tmp[0].purchases.purchase;
                }
            }

            if (lastPurchase != null)
            {
                boolean verificationOK = verifyPurchase(lastPurchase);
                if (verificationOK)
                {
                    if (recovered)
                        DialogBoxHandler.showDialog(9999, "Success", "You have already purchased this item.", new String[]{ "Ok" }, null, null);
                    else
                        DialogBoxHandler.showDialog(9999, "Success", "Purchase Successful, Thank you!", new String[]{ "Ok" }, null, null);
                }
                else
                {
                    DialogBoxHandler.showDialog(9999, "Failed", "Purchase Failed, if this is an error, please contact us at support@studio.example", new String[]{ "Ok" }, null, null);
                    // A failed verification stores -1, which getResponseCode reports as 105.
                    responseCode = -1;
                    return null;
                }
            }
            else
            {
                if(getResponseCode() == 102){
                    DialogBoxHandler.showDialog(9999, "Failed", "Purchase cancelled.", new String[]{ "Ok" }, null, null);
                }
                else {
                    DialogBoxHandler.showDialog(9999, "Failed", "Purchase Failed, if this is an error, please contact us at support@studio.example", new String[]{ "Ok" }, null, null);
                }
                return null;
            }

            // Copies the billing Purchase into a PurchaseRecord and keeps the original object as
            // the last argument.
            return new PurchaseRecord(lastPurchase.getOrderId(), lastPurchase.getProductId(), lastPurchase.getPurchaseTime(), lastPurchase.getPurchaseState(), lastPurchase.getDeveloperPayload(), lastPurchase.getToken(), lastPurchase.getOriginalJson(),lastPurchase);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utils2.reportException("IAP->purchaseProduct", e);
            return null;
        }
    }

    /**
     * Runs on the caller's thread: shows a spinner and returns false at once without an internet
     * connection; otherwise it posts app id, product id, token and payload, and accepts the
     * purchase only when is_valid_purchase in the JSON reply equals the string "1".
     */
    public static boolean verifyPurchase(Purchase lastPurchase)
    {
        // VERIFY PURCHASE
        ProgressDialog progressDialog = new SpinnerDialog(0);

        progressDialog.setMessage("Please wait...");
        progressDialog.setVisible(true);
        if (!Utils2.isInternetAvailable())
        {
            DialogBoxHandler.showDialog(-1, "Error", "Please check your internet connection", new String[]{ "OK" }, null, null);
            progressDialog.setVisible(false);
            progressDialog.dismiss();
            return false;
        }

        Logger.log("Utility.java >>> Verifying purchase");

        //make payload
        String uniqueId = "" + (lastPurchase.getDeveloperPayload() == null? "" : lastPurchase.getDeveloperPayload());
        // An empty or missing developer payload is replaced by Utils2.getUniqueId().
        if (uniqueId == null || uniqueId.equals(""))
        {
            uniqueId = Utils2.getUniqueId();
        }

        String url = "http://validation.example/iap/validate_iap/validate.php";
        String data = "app_id=" + lastPurchase.getAppId() + "&product_id=" + lastPurchase.getProductId() + "&purchase_id=" + lastPurchase.getToken() + "&developer_payload=" + uniqueId;

        String output = Utils2.httpRequest(url, data, "POST");
        // The spinner closes before the reply is parsed, so it is gone even if parsing throws.
        progressDialog.setVisible(false);
        progressDialog.dismiss();

        JSONObject js = null;
        boolean verified;
        try
        {
            // no reply from the server counts as an unverified purchase
            if (output == null)
                verified = false;
            else
            {
                js = new JSONObject(output);
                if (js.get("is_valid_purchase").equals("1"))
                {
                    Logger.log("Verifying purchase successful");


                    verified = true;
                }
                else
                {
                    Logger.log("Verifying purchase failed");
                    verified = false;
                }
            }
            return verified;
        }
        catch (Exception e)
        {
            // Malformed JSON or a missing is_valid_purchase field counts as not verified.
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onPurchaseFinished(BillingResult purchaseResp, Purchase purchase)
    {
        try
        {
            // The code and purchase are stored before purchaseFinished is set, so the polling
            // thread has both when it stops waiting; the analytics event is only logged when a
            // purchase came back.
            responseCode = purchaseResp.getResponse();
            lastPurchase = purchase;
            purchaseFinished = true;
            Logger.log("<<IAP Debug>> onIapPurchaseFinished ResponseCode = " + responseCode + " Purchase = " + lastPurchase);

            ParamMap params = new ParamMap();
            String eventName = "IAP_finished";
            if(purchase != null){
                params.put("productID", purchase.getProductId());
                params.put("purchaseStatus", purchase.getPurchaseState());
                params.put("orderID", purchase.getOrderId());
                params.put("purchaseToken", purchase.getToken());
                params.put("developerPayload", purchase.getDeveloperPayload());
                AnalyticsManager.logEventSafe(eventName, params, false);
            }
        }
        catch (Exception e)
        {
            Logger.log("IAP_DEBUG: onIabPurchaseFinished " + e);
            e.printStackTrace();
        }
    }
}
