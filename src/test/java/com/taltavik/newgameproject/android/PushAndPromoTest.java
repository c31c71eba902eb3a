// Tests the push and promo job of the Android start: the "notification" and "dialog" entries of the ad orders from the local server are stored and shown, a dialog button's "exit" action closes the activity, and the promo spot is made ready.
package com.taltavik.newgameproject.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.AppContext;
import app.cache.promo.PromoAnimationManager;
import app.cache.promo.PromoSpot;
import app.data.PlatformService;
import app.push.PushMessageManager;
import app.util.KeyValueStore;
import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PushAndPromoTest {
    /**
     * The local server for the running test; the second test replaces it with one serving edited
     * orders, so stop() always stops the one started last.
     */
    LocalServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, read back through baseUrl(); the assets and
        // server folders are fresh temporary directories, while the ad orders come from the shared
        // stub file.
        server = LocalServer.start(0, Files.createTempDirectory("assets").toFile(), new File("stubs/server/adorders.json"), Files.createTempDirectory("server").toFile());
        // The platform reads the server address from this system property, so it must be set
        // before the launcher starts.
        System.setProperty(PlatformService.SERVER_SETTING, server.baseUrl());
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty(PlatformService.SERVER_SETTING);
        // Clears static state a start leaves behind; the cached ad orders and the promo callback
        // would otherwise carry into the next test in the same JVM.
        AppContext.adOrders = null;
        PromoAnimationManager.callback = null;
    }

    @Test
    public void serverNotificationAndDialogAreStoredAndShownExitClosesAndThePromoSpotIsReady() throws Exception {
        // Counted down once, by the callback PromoAnimationManager runs when the promo spot is
        // ready.
        CountDownLatch promoReady = new CountDownLatch(1);
        PromoAnimationManager.callback = promoReady::countDown;
        // The callback is set before the start, so a quick promo load cannot run ahead of it.
        AndroidLauncher launcher = GameHost.startWithConsent();

        // Each wait polls for about 15 seconds, and the second begins only once the first dialog
        // has been found.
        AlertDialog news = waitForDialog("New levels");
        AlertDialog closing = waitForDialog("Closing time");
        // A missing entry reads as "{}", so getString throws a JSONException on it instead of a
        // null pointer.
        SharedPreferences prefs = launcher.getSharedPreferences(KeyValueStore.NAME, Context.MODE_PRIVATE);
        JSONObject notification = new JSONObject(prefs.getString("notification", "{}"));
        assertEquals("local-notification-1", notification.getString("signature"));
        // (Each start uses one of its 3 launches. Starts of earlier tests in this sandbox may still be
        // waiting for ad orders, and take them from this test's server too.)
        assertTrue("launches are used", Integer.parseInt(notification.getString("maximum_launch_count")) < 3);
        assertEquals("local-dialog-1", new JSONObject(prefs.getString("dialog", "{}")).getString("signature"));
        // The shown dialog's message view carries the text from the server's notification.
        assertEquals("Levels 4 to 30 come from the server as you play them.", ((TextView) news.findViewById(android.R.id.message)).getText().toString());

        // The promo_anim action registered the promo: its spot is loaded with the files it names
        assertTrue("the promo is ready to show", promoReady.await(15, TimeUnit.SECONDS));
        // Only the first spot is checked; it must be the menu spot, with the animation and
        // position the stub orders give.
        PromoSpot menu = PromoAnimationManager.spots[0];
        assertEquals("menu", menu.spotId);
        assertEquals("idle", menu.animation);
        assertEquals(640, menu.positionX);
        assertEquals(200, menu.positionY);
        assertEquals(PromoSpot.SpotType.PROMO_ANIM, menu.spotType);
        // Each named file must exist and have a path under the app's private promoAnim directory.
        for (File f : menu.spotFiles)
            assertTrue(f + " is in place", f.isFile() && f.getParentFile().getPath().startsWith(launcher.getDir("promoAnim", Context.MODE_PRIVATE).getPath()));

        // The dialog's Exit button runs its "exit" action, which closes the activity
        assertFalse(launcher.isFinishing());
        closing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The exit does not happen at once, so this polls up to 100 times 50 ms (about 5 seconds),
        // calling GameHost.idle() between sleeps.
        for (int i = 0; i < 100 && !launcher.isFinishing(); i++) {
            Thread.sleep(50);
            GameHost.idle();
        }
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aNotificationThatExitsAfterADelayDoesNotCloseTheActivityWhenItArrives() throws Exception {
        // The server's notification now only exits, ten minutes after it is run
        JSONObject orders = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/adorders.json")), "UTF-8"));
        // With the dialog entry removed, only the notification comes from this server.
        orders.remove("dialog");
        // A new signature tells this notification from the stub's, so the wait below ends only
        // once this server's copy is stored; a delay of 600000 ms is ten minutes, far longer than
        // the test runs.
        orders.getJSONObject("notification").put("signature", "local-exit-later").put("delay", "600000")
                .put("actions", new JSONArray("[{\"type\": \"exit\"}]"));
        File ordersFile = File.createTempFile("adorders", ".json");
        Files.write(ordersFile.toPath(), orders.toString().getBytes("UTF-8"));
        // The server from @Before serves the stub orders; it is replaced by one serving the edited
        // file, and the property is moved to the new port.
        server.stop();
        server = LocalServer.start(0, Files.createTempDirectory("assets").toFile(), ordersFile, Files.createTempDirectory("server").toFile());
        System.setProperty(PlatformService.SERVER_SETTING, server.baseUrl());
        AndroidLauncher launcher = GameHost.startWithConsent();

        SharedPreferences prefs = launcher.getSharedPreferences(KeyValueStore.NAME, Context.MODE_PRIVATE);
        // Polls up to 300 times 50 ms, about 15 seconds, until the stored notification carries the
        // new signature.
        for (int i = 0; i < 300 && !prefs.getString("notification", "").contains("local-exit-later"); i++) {
            GameHost.idle();
            Thread.sleep(50);
        }
        assertTrue("the notification is stored", prefs.getString("notification", "").contains("local-exit-later"));
        // A further second (20 rounds of 50 ms) gives an early exit time to happen before the
        // check.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            GameHost.idle();
        }
        assertFalse("the exit waits for its delay", launcher.isFinishing());

        // Cut the wait short without closing, so no later test meets this exit
        PushMessageManager.exitListener = () -> {};
        // The join waits for the thread to end, so the no-op listener is still in place while the
        // thread can use it.
        PushMessageManager.notificationThread.interrupt();
        PushMessageManager.notificationThread.join();
        GameHost.idle();
        // Reset to null, so later tests do not get the no-op listener.
        PushMessageManager.exitListener = null;
    }

    /** The shown dialog with that title, waiting for the notification threads to show it. */
    static AlertDialog waitForDialog(String title) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 seconds; each round first calls GameHost.idle(),
        // then scans every dialog shown so far.
        for (int i = 0; i < 300; i++) {
            GameHost.idle();
            // Dialogs shown earlier stay in this list, so isShowing skips closed ones; the title
            // is read through the shadow because AlertDialog has no public title getter.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && d.isShowing() && title.equals(shadowOf((AlertDialog) d).getTitle().toString()))
                    return (AlertDialog) d;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog '" + title + "' shown");
    }
}
