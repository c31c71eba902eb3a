/*
 * Handles in-app purchases: requestPurchase runs the purchase on a background thread and keeps the
 * outcome in static fields, and a success or an already-owned answer passes the product id to
 * fulfill. fulfill unlocks the full game, removes ads or marks a vehicle as purchased, persisting
 * each in Storage. isAdsRemoved reads back the ad flag that removeAds writes, checking the
 * in-memory flag first.
 */
package app.data;

import app.editor.Logger;
import app.effects.GameManager;
import app.effects.VehicleConfig;
import app.effects.VehicleRegistry;
import iap.IapManager;
import iap.PurchaseRecord;

public class StoreManager {
    /**
     * Written by the purchase thread and read elsewhere; it holds the IapManager response code
     * from the most recent purchase.
     */
    public static int responseCode;
    public static PurchaseRecord purchaseResult;
    public static String fullGameSku = "full_game_or";
    public static String scId = "sc_or";
    public static String tractorId = "tractor_or";
    public static String rickshawId = "rickshaw_or";
    public static String busId = "bus_or";
    public static String dunBuggyId = "dunBuggy_or";
    public static String monsterTruckId = "monsterTruck_or";
    public static String jeepId = "jeep_or";
    public static String warBugId = "war_bug_or";
    public static String dessertDrillId = "dessert_drill_or";
    /**
     * Set to true by the purchase thread when the store answers already-owned or failed.
     */
    public static boolean requestFailed;
    /**
     * Only the full game is treated as non-consumable; every other product id is consumed again
     * when the store says it is already owned.
     */
    public static String[] nonConsumables = {"full_game_or"};

    public static void onPurchased(String productId) {
        fulfill(productId);
    }

    public static boolean isNonConsumable(String productId) {
        return isListedNonConsumable(productId);
    }

    /**
     * The match ignores case, so "FULL_GAME_OR" is also non-consumable.
     */
    public static boolean isListedNonConsumable(String productId) {
        for (int i = 0; i < nonConsumables.length; i++) {
            if (productId.equalsIgnoreCase(nonConsumables[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names the codes 101 to 105; any other code is reported with its number.
     */
    public static String getResponseName() {
        switch (IapManager.getResponseCode()) {
            case 101:
                return "RESPONSE_OK";
            case 102:
                return "RESPONSE_USER_CANCELLED";
            case 103:
                return "RESPONSE_NOT_CONSUMED";
            case 104:
                return "RESPONSE_NOT_OWNED";
            case 105:
                return "RESPONSE_FAILED";
            default:
                return "Unknown response : " + IapManager.getResponseCode();
        }
    }

    public static boolean isAdsRemoved() {
        // adsDisabled is the game's "ads off" flag; noAdsPurchased is the TV (remote) mode flag.
        if (GameManager.adsDisabled) {
            return true;
        }
        // Only the exact, case-sensitive string "TRUE" counts, which is what removeAds writes; a
        // missing entry becomes "" and counts as not removed.
        String value = Storage.getString("ADS_REMOVED", null);
        Logger.log(value, (short) 1);
        if (value == null) {
            value = "";
        }
        Logger.log("isIAPDone" + value.equals("TRUE") + value, (short) 1);
        return value.equals("TRUE");
    }

    public static void unlockFullGame() {
        Storage.putString("full_game_key", "true");
        // musicEnabled is the game's full-version flag (level lock and purchase button read it).
        GameManager.musicEnabled = true;
        removeAds();
    }

    /**
     * Product ids are matched case-sensitively; any id that is neither the full game nor the
     * no-ads product is looked up as a vehicle, and ads are removed in that branch even when no
     * vehicle matches.
     */
    public static void fulfill(String productId) {
        if (productId.equals(fullGameSku)) {
            unlockFullGame();
        } else if (productId.equals("No_ads_or")) {
            removeAds();
        } else {
            VehicleConfig vehicle = VehicleRegistry.findByName(productId);
            if (vehicle != null) {
                vehicle.purchased = true;
                // The flag is persisted under the vehicle's typeKey plus "_PURCHASED".
                Storage.putString(vehicle.typeKey + "_PURCHASED", "true");
            }
            removeAds();
        }
    }

    /**
     * Returns at once; the purchase, its result handling and any fulfillment all happen on the new
     * thread, and the outer catches cover only creating and starting it.
     */
    public static void requestPurchase(String productId, String payload) {
        Logger.log("IAP request made : " + productId, (short) 1);
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    StoreManager.purchaseResult = IapManager.purchaseProduct(productId, payload);
                    PlatformService.hideLoadingDialog();
                    StoreManager.responseCode = IapManager.getResponseCode();
                    PurchaseRecord result = StoreManager.purchaseResult;
                    // Success requires a result whose product id equals the requested one.
                    if (result != null && result.productId.equals(productId)) {
                        Logger.log("IAPManager Success for " + productId + " response code " + StoreManager.getResponseName()
                                + "  IAP Response " + StoreManager.responseCode, (short) 1);
                        StoreManager.onPurchased(productId);
                    } else if (StoreManager.purchaseResult != null && StoreManager.responseCode == 103) {
                        PlatformService.showAlert("OffRoad Racing", "You have already purchased this product.");
                        StoreManager.requestFailed = true;
                        try {
                            // consumable products are consumed so they can be bought again
                            if (!StoreManager.isNonConsumable(productId)) {
                                // Takes the purchases of the first product info returned for this
                                // id.
                                IapManager.consumePurchase(IapManager.getProductInfo(new String[]{productId})[0].purchases);
                            }
                            try {
                                StoreManager.onPurchased(productId);
                            } catch (Exception e) {
                                Logger.error("Error while Fullfilling");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error("Error in Consume");
                        }
                    } else if (StoreManager.responseCode == 105 && !MainGame.instance.platform.isNetworkAvailable()) {
                        StoreManager.requestFailed = true;
                        PlatformService.showAlert("StuntExtreme 2", "Please connect to the Internet to continue.");
                    } else if (StoreManager.responseCode == 105) {
                        StoreManager.requestFailed = true;
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the persisted flag and the in-memory flag together, so isAdsRemoved returns true both
     * in this session and after a restart.
     */
    public static void removeAds() {
        Logger.log("Removing ads...", (short) 1);
        Storage.putString("ADS_REMOVED", "TRUE");
        GameManager.adsDisabled = true;
        Logger.log("Removing ads..." + GameManager.adsDisabled, (short) 1);
    }
}
