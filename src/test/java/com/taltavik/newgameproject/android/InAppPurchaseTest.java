// Tests the in-app purchase job on the Android start: StoreManager -> IapManager -> the billing stand-in, which answers unpaid, so the game shows the failure and grants nothing; a store-signed purchase is still refused when the validation server does not confirm it; the grant that follows a confirmed purchase.
package com.taltavik.newgameproject.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.game.engine.iap.billing.BillingClient;
import com.game.engine.iap.billing.Purchase;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.AppContext;
import app.data.PlatformService;
import app.data.Storage;
import app.data.StoreManager;
import app.effects.GameManager;
import app.effects.VehicleRegistry;
import iap.IapManager;
import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    /**
     * Started only by the validation test; clear() stops it when it is set.
     */
    LocalServer server;

    @After
    public void clear() {
        // Drops the test purchase so it does not carry over into the next test.
        BillingClient.clearTestStore();
        System.clearProperty(PlatformService.SERVER_SETTING);
        if (server != null)
            server.stop();
    }

    /** Buys as the game's buttons do and waits until the purchase thread has ended. */
    static void buy(String productId) throws Exception {
        // Reset first because the flag is static, and a failure left from an earlier call would
        // end the wait at once.
        StoreManager.requestFailed = false;
        StoreManager.requestPurchase(productId, "");
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 s until the request fails; a request that never fails
        // waits the full 20 s.
        while (!StoreManager.requestFailed && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // Runs the UI posts so the failure alert is shown before shown() looks for it.
        GameHost.idle();
    }

    /** Whether an alert with a message starting so was shown since the last ShadowDialog.reset(). */
    static boolean shown(String message) {
        // ProgressDialog extends AlertDialog, so progress dialogs are excluded here; the message
        // is matched by prefix through String.valueOf, so a null message reads as the text null.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
                    && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith(message))
                return true;
        return false;
    }

    static void assertNothingGranted() {
        // The three grants: ads removed, the full game key and the bus flag.
        assertNull(Storage.getString("ADS_REMOVED", null));
        assertNull(Storage.getString("full_game_key", null));
        assertNull(Storage.getString("bus_PURCHASED", null));
    }

    /** The manifest carries no store key: the test sets up billing with a key of its own, as a store build would. */
    static KeyPair setUpBillingWithOwnKey() throws Exception {
        // A new 2048-bit RSA pair on every call; the public key is X.509-encoded, then Base64, and
        // stored under iap_publickey before IapManager.init runs, and the private key is returned
        // for signing.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        AppContext.config.put("iap_publickey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        IapManager.init();
        return keys;
    }

    @Test
    public void theStoreAnswersUnpaidSoTheFailureShowsAndNothingIsGranted() throws Exception {
        AndroidLauncher launcher = GameHost.startWithConsent();
        GameHost.runGame(launcher, 3);
        setUpBillingWithOwnKey();

        // Each product has to fail on its own; the dialog record is reset first, so one product's
        // alert cannot count for the next.
        for (String product : new String[] { "No_ads_or", StoreManager.fullGameSku, StoreManager.busId }) {
            ShadowDialog.reset();
            buy(product);
            assertTrue(product, StoreManager.requestFailed);
            assertTrue(product, shown("Purchase Failed"));
        }
        assertNothingGranted();
    }

    @Test
    public void aSignedPurchaseTheValidationServerRefusesGrantsNothing() throws Exception {
        server = LocalServer.start(0, new File("src/main/assets"), new File("stubs/server/adorders.json"), Files.createTempDirectory("server").toFile());
        System.setProperty(PlatformService.SERVER_SETTING, server.baseUrl());
        AndroidLauncher launcher = GameHost.startWithConsent();
        GameHost.runGame(launcher, 3);

        // The store delivers a purchase signed with the key the billing client was set up with
        KeyPair keys = setUpBillingWithOwnKey();
        // purchaseState is 0, and purchaseToken token-1 is what the validation request must carry
        // as purchase_id.
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.taltavik.offroadracing\",\"productId\":\"No_ads_or\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"token-1\"}";
        // SHA1withRSA over the UTF-8 bytes of exactly this string; the signature matches only
        // these bytes.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        // The Base64 signature is handed to the billing test store together with the purchase.
        BillingClient.setTestPurchase(new Purchase("inapp", json), Base64.getEncoder().encodeToString(signer.sign()));

        ShadowDialog.reset();
        buy("No_ads_or");

        List<String> asked = server.getValidations();
        // Exactly one validation request, and it must carry both the product and the token.
        assertEquals(1, asked.size());
        assertTrue(asked.get(0), asked.get(0).contains("product_id=No_ads_or") && asked.get(0).contains("purchase_id=token-1"));
        // Even with a valid store signature, the server's refusal ends in the failure alert.
        assertTrue(shown("Purchase Failed"));
        assertNothingGranted();
    }

    @Test
    public void aConfirmedPurchaseIsGrantedAndKeptWithoutTurningOnTvMode() throws Exception {
        AndroidLauncher launcher = GameHost.startWithConsent();
        GameHost.runGame(launcher, 3);

        // With ads on and the game not yet bought, StoreManager grants what IapManager returns confirmed
        GameManager.adsDisabled = false;
        GameManager.musicEnabled = false;
        // onPurchased is called directly, the call that follows a confirmed purchase.
        StoreManager.onPurchased("No_ads_or");
        assertEquals("TRUE", Storage.getString("ADS_REMOVED", null));
        assertTrue(GameManager.adsDisabled);
        assertFalse("removing ads is not the TV mode", GameManager.noAdsPurchased);

        StoreManager.onPurchased(StoreManager.fullGameSku);
        assertEquals("true", Storage.getString("full_game_key", null));
        // Buying the full game turns music on.
        assertTrue(GameManager.musicEnabled);

        StoreManager.onPurchased(StoreManager.busId);
        assertEquals("true", Storage.getString("bus_PURCHASED", null));
        // The bus is the last vehicle in the registry, and its flag is set in memory as well as in
        // storage.
        assertTrue(VehicleRegistry.getVehicle(VehicleRegistry.vehicleCount - 1).purchased);
        // Still false after all three grants.
        assertFalse(GameManager.noAdsPurchased);
    }
}
