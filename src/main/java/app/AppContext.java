/*
 * Static state that the Android start and the service code share instead of passing objects: the
 * activity, server config and ad orders, lifecycle listeners and consent flags. Nothing here is
 * synchronized, so a field written on one thread and read on another depends on the callers' own
 * ordering. launchApp is the only behaviour. After consent it either opens the given URL inside
 * this app's own package or runs onLaunch.
 */
package app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.game.engine.ActivityCallbacks;

import org.json.JSONObject;

import java.util.ArrayList;

import app.util.ParamMap;

/**
 * Process-wide state shared by the Android start and the service code: the activity,
 * configuration, server ad orders, lifecycle listeners and consent.
 */
public class AppContext {
    /** The running Android context (the activity); stays null on desktop. */
    public static Object context;
    /** The activity that shows ads and dialogs; the same object as context once the activity is created. */
    public static Object activity;
    /** Keys the services read: "flurry_key", "iap_publickey". A missing key reads as null. */
    public static ParamMap config = new ParamMap();
    /** The ad/notification/dialog orders from the server; null until they have arrived. */
    public static JSONObject adOrders;
    /** The promo JSON last received, logged by PromoAnimationManager. */
    public static String promoInfo;
    /** Country of the device, added to spot names for country-specific ad orders. */
    public static String countryCode;
    /** How many times the app has been launched, sent with analytics events. */
    public static int launchCount;
    /** Set when the user leaves the app, so ad threads stop waiting. */
    public static boolean exited;
    public static boolean appInForeground;
    public static boolean analyticsAllowed;
    public static boolean userConsent;
    public static boolean enabled;
    /** The URL the app was opened with (may be null); passed on when the app is launched after consent. */
    public static String appUrl;
    /** Started by launchApp when no URL is given: starts the game in the activity. Set by the Android start. */
    public static Runnable onLaunch;
    /** Receive the activity's lifecycle events and results. */
    public static ArrayList<ActivityCallbacks> activityListeners = new ArrayList<>();

    /**
     * Starts the app after the consent page: a URL is opened with the app's own package, otherwise
     * onLaunch starts the game in the current activity. Must run on the UI thread.
     */
    public static void launchApp(Object ctx, String url) {
        // A null or empty URL, or a context that is not an Android Context (desktop), falls
        // through to onLaunch. If onLaunch is also null, nothing happens.
        if (url != null && url.length() > 0 && ctx instanceof Context) {
            Context c = (Context) ctx;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Restricting the intent to this package means the VIEW intent resolves only to this
            // app's own activities, never to another app that handles the same URL.
            intent.setPackage(c.getPackageName());
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-Activity context; an Activity context can start it in its own task.
            if (!(c instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
        } else if (onLaunch != null) {
            onLaunch.run();
        }
    }
}
