/*
 * Each test starts AndroidLauncher under Robolectric through GameHost, calls one platform-facing
 * entry point, and checks the Android state that results: views added to or removed from
 * launcher.rootLayout, saved preferences, analytics parameters, the controller platform picked for
 * an input device, sound lengths, or the activity that was started. After each call, GameHost.idle
 * runs the main looper's queued work before anything is checked, so work posted to the UI thread
 * has already taken effect. Only the consent test builds the activity itself, because it needs the
 * consent to be missing.
 */
package com.taltavik.newgameproject.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import analytics.AnalyticsManager;
import app.ResourceIds;
import app.data.MainGame;
import app.data.PlatformService;
import app.input.android.controls.ControllerManager;
import app.permission.ConsentBridge;
import app.permission.PermissionManager;
import app.platform.ui.widgets.progress.AndroidProgress;
import app.util.KeyValueStore;
import app.util.Utils2;

/** One test for each job the Android start does beside running the game. */
@RunWith(RobolectricTestRunner.class)
public class AndroidJobsTest {
    @Test
    public void spinnerShowsAtThePointAskedAndHides() throws Exception {
        AndroidLauncher launcher = GameHost.startWithConsent();
        GameHost.runGame(launcher, 1);
        // The static spinner held by AndroidLauncher; the same object is used by every show and
        // hide below.
        ProgressBar spinner = AndroidLauncher.primaryProgressBar;

        // The coordinates are in the game's 1280x720 space.
        PlatformService.showLoadingSpinner(640, 180);
        GameHost.idle();
        // Shown means added to the root layout and made visible.
        assertSame(launcher.rootLayout, spinner.getParent());
        assertEquals(View.VISIBLE, spinner.getVisibility());

        PlatformService.hideLoadingDialog();
        GameHost.idle();
        // Hiding removes it from its parent.
        assertNull(spinner.getParent());

        // Shown again, now that its size is known: centred on the point asked (1280x720 -> screen pixels)
        PlatformService.showLoadingSpinner(640, 180);
        GameHost.idle();
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) spinner.getLayoutParams();
        // 640 is half of 1280 and 180 is a quarter of 720, so the margin plus half the spinner's
        // size must land on half the screen width and a quarter of its height, with integer
        // division on both sides.
        assertEquals(Utils2.getScreenWidth() / 2, at.leftMargin + spinner.getWidth() / 2);
        assertEquals(Utils2.getScreenHeight() / 4, at.topMargin + spinner.getHeight() / 2);
    }

    @Test
    public void downloadBarShowsAtZeroAndGoes() {
        // No frames are run: the download bar works before the game draws anything.
        AndroidLauncher launcher = GameHost.startWithConsent();

        AndroidProgress.show();
        GameHost.idle();
        ProgressBar bar = AndroidProgress.instance();
        assertSame(launcher.rootLayout, bar.getParent());
        // A determinate bar that starts at 0.
        assertFalse(bar.isIndeterminate());
        assertEquals(0, bar.getProgress());

        AndroidProgress.dismiss();
        GameHost.idle();
        assertNull(bar.getParent());
    }

    @Test
    public void firstConsentAnswerIsSavedAndStartsTheGame() throws Exception {
        // Built without stored consent, so the consent page appears and the game view is held
        // back.
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        GameHost.idle();
        WebView page = (WebView) PermissionManager.permissionDialog.findViewById(ResourceIds.webView);
        assertTrue(PermissionManager.permissionDialog.isShowing());
        assertEquals("file:///android_asset/permission.html", shadowOf(page).getLastLoadedUrl());
        // The \\A delimiter makes Scanner read the whole asset as one token; the page must contain
        // the call to the bridge method that the test calls next.
        assertTrue(new Scanner(launcher.getAssets().open("permission.html")).useDelimiter("\\A").next().contains("Android.getConsentFromWebView("));
        assertNull(launcher.gameView.getParent());

        // What the page's "I agree" button calls
        ((ConsentBridge) shadowOf(page).getJavascriptInterface("Android")).getConsentFromWebView(true);
        GameHost.idle();

        // Saved as the string true under userConsent in the KeyValueStore.NAME preferences, the
        // same entry GameHost writes to skip the page.
        assertEquals("true", launcher.getSharedPreferences(KeyValueStore.NAME, Context.MODE_PRIVATE).getString("userConsent", null));
        assertFalse(PermissionManager.permissionDialog.isShowing());
        assertSame(launcher.rootLayout, launcher.gameView.getParent());
    }

    @Test
    public void homeKeyIsReportedWithTheScreenLeft() throws Exception {
        AndroidLauncher launcher = GameHost.startWithConsent();
        GameHost.runGame(launcher, 3);

        // Sent the way the system does on a home press.
        launcher.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        GameHost.idle();

        // After three frames the splash screen is current, so that is the place reported.
        assertEquals("VIEW_SPLASH", AnalyticsManager.eventParams.get("place"));
    }

    @Test
    public void keysFromARemoteGoToTheRemoteAndFromAPadToThePad() {
        AndroidLauncher launcher = GameHost.startWithConsent();

        // Different device ids, 7 and 8, keep both devices registered; the two devices differ in
        // name, sources and key, and the platform picked follows the device behind each event.
        launcher.dispatchKeyEvent(keyFrom(launcher, 7, "TV remote", InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD, KeyEvent.KEYCODE_DPAD_CENTER));
        assertSame(ControllerManager.remotePlatform, ControllerManager.currentPlatform);

        launcher.dispatchKeyEvent(keyFrom(launcher, 8, "Gamepad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, KeyEvent.KEYCODE_BUTTON_A));
        assertSame(ControllerManager.gamePlatform, ControllerManager.currentPlatform);
    }

    @Test
    public void soundLengthsComeFromAudioDurationMapping() throws Exception {
        AndroidLauncher launcher = GameHost.startWithConsent();
        // Each line reads name;milliseconds, and the name is looked up with a leading slash.
        BufferedReader csv = new BufferedReader(new InputStreamReader(launcher.getAssets().open("audioDurationMapping.csv")));
        int sounds = 0;
        for (String line = csv.readLine(); line != null; line = csv.readLine()) {
            // Blank lines, such as one left by a trailing newline, are skipped.
            if (line.trim().isEmpty())
                continue;
            String[] entry = line.split(";");
            assertEquals(line, Integer.parseInt(entry[1]), MainGame.instance.platform.getSoundDuration("/" + entry[0]));
            sounds++;
        }
        // This stops an empty file from passing with nothing checked.
        assertTrue("audioDurationMapping.csv lists no sounds", sounds > 0);
    }

    @Test
    public void rateAnswerOpensTheStorePage() throws Exception {
        AndroidLauncher launcher = GameHost.startWithConsent();
        GameHost.runGame(launcher, 1);

        // With the flag set, the activity result for request 1 and one more frame lead the game to
        // open the store.
        launcher.game.rateAppRequested = true;
        launcher.onActivityResult(1, 0, null);
        GameHost.runGame(launcher, 1);

        // The next activity started must be a view intent for the app's store page.
        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("amzn://apps/android?p=com.taltavik.offroadracing", store.getDataString());
    }

    /**
     * Registers an InputDevice with the given id, name and sources on the shadow of the context's
     * InputManager, then builds a key-down event from that device id, with zero times, repeat
     * count, meta state and scan code.
     */
    static KeyEvent keyFrom(Context context, int deviceId, String name, int sources, int keyCode) {
        InputDevice device = new InputDevice.Builder().setId(deviceId).setName(name).setSources(sources).build();
        shadowOf(context.getSystemService(InputManager.class)).addInputDevice(device);
        return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, deviceId, 0);
    }
}
