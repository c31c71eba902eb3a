/*
 * Boots the Android build. onCreate points AppContext at this activity, copies the manifest
 * meta-data into AppContext.config and counts launches in a pref. It then builds the layout with
 * the game's view, the bars and the key listeners, and either shows the consent dialog or calls
 * launch at once. AppContext.onLaunch holds launch so the consent flow can call it later. launch
 * starts the ad, analytics, purchase and push services before it adds the game's view. Key events
 * go through ControllerManager to its current platform object, and every lifecycle callback and
 * activity result is passed on to AppContext.activityListeners.
 */
package com.taltavik.newgameproject.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.controllers.Controllers;
import com.game.engine.ActivityCallbacks;

import ad.manager.AdManager;
import analytics.AnalyticsManager;
import app.AppContext;
import app.cache.promo.PromoAnimationManager;
import app.data.AnalyticsClient;
import app.data.MainGame;
import app.editor.Logger;
import app.game.GameManager;
import app.input.android.AndroidPlatform;
import app.input.android.HomeKeyListener;
import app.input.android.HomeKeyMonitor;
import app.input.android.LoadingSpinner;
import app.input.android.ProgressBarInflater;
import app.input.android.controls.ControllerManager;
import app.permission.PermissionManager;
import app.push.PushMessageManager;
import app.util.Utils2;
import iap.IapManager;

/**
 * The Android start: the activity that holds MainGame's libGDX view and the two progress bars in
 * rootLayout, and starts the services, the consent flow, the controllers and the home key monitor.
 */
public class AndroidLauncher extends AndroidApplication {
    /** The loading spinner (made by LoadingSpinner) and the download bar (made by ProgressBarInflater); in rootLayout only while shown. */
    public static ProgressBar primaryProgressBar;
    public static ProgressBar secondaryProgressBar;

    /** The activity's content: the game's view, with the bars above it while they show. */
    public RelativeLayout rootLayout;
    public MainGame game;
    public View gameView;
    public HomeKeyMonitor homeKeyMonitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are set first, so AppContext already holds this activity when any call below runs.
        AppContext.context = this;
        AppContext.activity = this;
        AppContext.exited = false;
        // readConfig runs before launch, so the service keys are already in AppContext.config when
        // the managers call init.
        readConfig();
        // The count is kept across restarts as a string pref. With no pref stored, the default "0"
        // gives 1 on the first start, then 2, 3 and so on.
        AppContext.launchCount = Integer.parseInt(Utils2.getPref("launchCount", "0")) + 1;
        Utils2.setPref("launchCount", "" + AppContext.launchCount);

        rootLayout = new RelativeLayout(this);
        // The layout is the content from the start, but the game's view joins it only in launch,
        // at index 0, so it lies under the bars.
        setContentView(rootLayout);
        game = new MainGame(new AndroidPlatform(this));
        // The view is made here but kept out of rootLayout until launch. saveObject passes it to
        // the platform object so the game side can reach it.
        gameView = initializeForView(game, new AndroidApplicationConfiguration());
        game.platform.saveObject(gameView);
        LoadingSpinner.createSpinner(rootLayout, this);
        ProgressBarInflater.inflateProgressBar(this);

        // ControllerManager's single instance gets the libGDX controller events for the whole life
        // of the activity.
        Controllers.addListener(ControllerManager.getInstance());
        homeKeyMonitor = new HomeKeyMonitor(this);
        homeKeyMonitor.setListener(new HomeKeyListener() {
            public void onHomeKey() {
                // Reports the screen the user left from; nothing to report before the first screen.
                if (GameManager.currentScreen != null)
                    game.onHomePressed();
            }

            public void onRecentAppsKey() {
            }
        });
        // This registration is paired with the unregisterReceiver of homeKeyMonitor.receiver in
        // onDestroy.
        homeKeyMonitor.register();

        // The game starts once the consent page has been answered; the answer is kept in the
        // "userConsent" pref ("NA" until then), so the page shows only on the first start.
        AppContext.onLaunch = new Runnable() {
            public void run() {
                launch();
            }
        };
        if (Utils2.getPref("userConsent", "NA").equalsIgnoreCase("NA"))
            PermissionManager.showPermissionDialog(null, false);
        else
            launch();
    }

    /**
     * Starts the services, puts the game's view into the layout (its GL surface then creates the
     * game) and asks for the missing permissions.
     */
    public void launch() {
        // The stored answer is parsed as a boolean. "true" in any case turns on both userConsent
        // and analyticsAllowed, while "false" (the default) or any other text such as "NA" leaves
        // both off.
        AppContext.userConsent = AppContext.analyticsAllowed = Boolean.parseBoolean(Utils2.getPref("userConsent", "false"));
        // The caches are set up before the ad manager itself, in the same order the desktop start
        // uses.
        AdManager.initCaches();
        AdManager.initAdManager();
        AnalyticsManager.init();
        AnalyticsClient.init();
        IapManager.init();
        // PromoAnimationManager.start (run once the server notifications are loaded) needs its log lists
        PromoAnimationManager.reset();
        PushMessageManager.init();
        // The view is added last, so every service above is already initialised before the game's
        // GL surface exists.
        rootLayout.addView(gameView, 0);
        PermissionManager.requestPermissions();
    }

    /** The service keys ("flurry_key", "iap_publickey") come from the manifest's meta-data. */
    public void readConfig() {
        try {
            // Without GET_META_DATA, metaData would be null. Each entry is copied as it is, and
            // any failure is logged, leaving config with whatever was copied before it.
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null)
                for (String key : metaData.keySet())
                    AppContext.config.put(key, metaData.get(key));
        } catch (Exception e) {
            Logger.error("AndroidLauncher->readConfig", e);
        }
    }

    /**
     * Keys go to the current controller, a TV remote or a game pad as the device that sent the key
     * says, which hands them to the game; the volume keys stay with the system.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
            return super.dispatchKeyEvent(event);
        // The device is looked up for each event, so a switch between remote and pad takes effect
        // on the next key. An event with no known device keeps the previous platform.
        InputDevice device = InputDevice.getDevice(event.getDeviceId());
        if (device != null)
            ControllerManager.selectPlatform(device.getName(), device.getSources());
        // Only the first DOWN of a held key counts, because repeats (repeat count above 0) are
        // dropped, so a held key gives one keyPressed2 and one keyReleased2. Other actions reach
        // neither.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
            ControllerManager.currentPlatform.keyPressed2(keyCode);
        else if (event.getAction() == KeyEvent.ACTION_UP)
            ControllerManager.currentPlatform.keyReleased2(keyCode);
        // Returning true consumes every key except the volume keys, so the back key and the others
        // never reach the activity's default handling.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 5 is PermissionManager's; a feature whose permission was denied stays off.
        if (requestCode == 5)
            for (int i = 0; i < permissions.length && i < grantResults.length; i++)
                Logger.info("Permission " + permissions[i] + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? " granted" : " denied"));
    }

    /** Results go to the services' listeners, and to the game on its own thread. */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Listeners are called on the UI thread right away; the game gets the result later,
        // through postRunnable, on its own thread.
        for (ActivityCallbacks listener : AppContext.activityListeners)
            listener.onActivityResult(requestCode, resultCode, data);
        postRunnable(new Runnable() {
            public void run() {
                // Only the data URI string is passed on. A null Intent becomes a null array, and
                // an Intent without data gives a one-element array that holds null.
                game.onActivityResult(requestCode, resultCode, data == null ? null : new String[] { data.getDataString() });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (ActivityCallbacks listener : AppContext.activityListeners)
            listener.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before the listeners run, so they already see the new state; onPause
        // does the same with false.
        AppContext.appInForeground = true;
        PushMessageManager.handleForegroundChange(true);
        for (ActivityCallbacks listener : AppContext.activityListeners)
            listener.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppContext.appInForeground = false;
        PushMessageManager.handleForegroundChange(false);
        for (ActivityCallbacks listener : AppContext.activityListeners)
            listener.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (ActivityCallbacks listener : AppContext.activityListeners)
            listener.onStop();
    }

    @Override
    protected void onDestroy() {
        // exited is raised before the listeners and super.onDestroy run, so any code that checks
        // it during teardown already sees the activity as gone.
        AppContext.exited = true;
        unregisterReceiver(homeKeyMonitor.receiver);
        for (ActivityCallbacks listener : AppContext.activityListeners)
            listener.onDestroy(this);
        super.onDestroy();
    }
}
