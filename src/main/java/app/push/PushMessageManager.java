/*
 * Takes notification JSON delivered in the server's ad orders, checks it, stores sticky
 * notifications in preferences and runs their action lists. init starts the server load on a
 * background thread and builds the SoundPool used by sound actions. Each accepted notification's
 * actions run twice through doAction2: first with preload true, to register promo animations and
 * load sounds, then with preload false after an optional delay, to show dialogs, open URLs, exit
 * or play sounds. A stored launch count and expiry time decide whether the saved copy is replayed,
 * and processActions clears promo registrations for notifications that expire or are replaced. The
 * static fields are shared by all of these calls.
 */
package app.push;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Build;

import app.AppContext;
import app.cache.promo.PromoAnimationManager;
import app.dialog.DialogBoxHandler;
import app.editor.Logger;
import app.util.Utils2;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageManager  {
    /**
     * When null, an exit action finishes the current activity instead.
     */
    public static ExitListener exitListener;
    /**
     * Holds the pending delayed run; processNotifications2 interrupts a live one before starting
     * the next.
     */
    public static Thread notificationThread = null;
    public static SoundPool soundPool;
    /**
     * Maps a sound file name to the sample id SoundPool.load returned, written during preload and
     * read on playback.
     */
    public static HashMap<String, Integer> soundIds;

    public static void init() {
        try {
            connectFcm();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This call can wait about ten seconds for ad orders, so it runs off the
                        // caller's thread.
                        loadServerNotifications();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // Both paths allow 10 simultaneous streams; the Builder is used from API level 21, and
            // the older constructor before it.
            if (Build.VERSION.SDK_INT >= 21) {
                SoundPool.Builder builder = new SoundPool.Builder();
                builder.setMaxStreams(10);
                soundPool = builder.build();
            } else {
                soundPool = new SoundPool(10, android.media.AudioManager.STREAM_MUSIC, 1);
            }
            soundIds = new HashMap<String, Integer>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each action goes to runPromoAnim, which acts only on promo_anim entries. If the "actions"
     * array is missing, the exception skips both the loop and the tracked event.
     */
    public static void processActions(JSONObject notificationJson) {
        try {
            JSONArray actions = notificationJson.getJSONArray("actions");
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                runPromoAnim(action);
            }
            Utils2.trackEvent("notification");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void connectFcm() {
        Utils2.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.info("Connecting to FCM");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            listenForMessages();
                        }
                    }).start();
                } catch (NoClassDefFoundError e) {
                    Logger.info("Firebase is not implemented for this project");
                    e.printStackTrace();
                }
            }
        });
    }

    public static void log(String s) {
        Logger.info("PushMessageManager >>> " + s);
    }

    /**
     * With preload true, promo_anim registers and sound loads; with false, dialogbox shows and
     * sound plays. url and exit run only when preload is false.
     */
    public static void doAction2(JSONObject action, boolean preload) {
        log("doAction(" + action +")");
        // Only "thread":"ui" selects the UI thread for url actions; any other value or a missing
        // key means a new background thread.
        boolean uiThread = false;
        try {
            if (action.has("thread"))
                uiThread = action.getString("thread").equals("ui");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // A missing "type" leaves "Unknown", which falls through to the final branch and is only
        // logged.
        String type = "Unknown";
        try {
            type = action.getString("type");
        } catch (JSONException e) {
           e.printStackTrace();
        }
        // Impression types, an empty type and the literal text "null" are ignored in both passes.
        if (type.equalsIgnoreCase("impressionClickURL") || type.equals("") || type.equals("null") || type.equals("impressionURL")) {
            return;
        } else if (type.equals("dialogbox")) {
            // Dialog boxes are shown only in the second pass; preloading does nothing for them.
            if (!preload) try {
                DialogBoxHandler.showDialog(action.getJSONObject("dialogbox"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equals("url")) {
            if (preload)
                return;
            if (uiThread) try {
                // URLs containing "impressionPromo" are skipped here and in the background branch
                // below.
                if (action.getString("url").contains("impressionPromo"))
                    return;
                startUrlOnUiThread(action.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            } else
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            if (action.getString("url").contains("impressionPromo"))
                                return;
                            startUrl(action.getString("url"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
        } else if (type.equals("exit")) {
            if (preload)
                return;
            // Exit runs on the UI thread because it may finish the activity.
            Utils2.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        log("inside exit");
                        if (exitListener != null) {
                            log("ExitListener NOT NULL");
                            exitListener.onExit();
                        } else {
                            log("ExitListener NULL");
                            ((Activity) AppContext.context).finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (type.equals("promo_anim")) {
            // Promo animations are only registered during preload; the second pass does nothing
            // for them.
            if (preload)
                try {
                    PromoAnimationManager.registerAction(action);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        } else if (type.equals("sound")) try {
            String file = action.getString("file");
            if (preload) {
                // Sounds are read from the promoAnim animation directory under their file name,
                // for example "click.ogg" gives that directory plus "/click.ogg".
                String filepath = PromoAnimationManager.getAnimDir("promoAnim") + "/" + file;
                soundIds.put(file, soundPool.load(filepath, 1));
            } else {
                // Plays at full left and right volume, priority 1, no loop and normal rate. A file
                // that was never preloaded gives a null id, and the unboxing exception is caught
                // below.
                soundPool.play(soundIds.get(file), 1, 1, 1, 0, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } else {
            log("Unknown action type : " + type);
        }
    }


    /**
     * A malformed element is skipped with continue, so one bad entry does not stop the rest.
     */
    public static void doActions2(JSONArray actions, boolean preload) {
        log("doActions(" + actions +")");
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action;
            try {
                action = actions.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            doAction2(action, preload);
        }
    }

    public static void listenForMessages() {
    }

    /**
     * Returns the stored notification JSON text, or null when none has been saved.
     */
    public static String getSavedNotification() {
        return Utils2.getPref("notification", null);
    }

    public static void handleForegroundChange(boolean value) {
    }

    /**
     * With null data the saved notification is used. The text "null" is returned when nothing is
     * saved, the JSON cannot be parsed or it has no signature.
     */
    public static String getSignature(String data) {
        try {
            JSONObject jso = null;
            if (data == null) {
                data = getSavedNotification();
                if (data == null)
                    return "null";
                jso = new JSONObject(data);
            } else
                jso = new JSONObject(data);
            return jso.getString("signature");


        } catch (Exception e) {
            e.printStackTrace();
        }
        return "null";
    }



    public static void loadServerNotifications() throws Exception {
        //wait upto 10 sec for adOrders to be not null
        int tries = 10;
        // Ten tries with a 1000 ms sleep each give the roughly ten second limit.
        while (AppContext.adOrders == null && tries > 0) {
            tries--;
            Utils2.sleep(1000);
        }

        if (AppContext.adOrders == null) {
            log("Failed to get ad orders from server");
            return;
        }

        // With no notification in the orders, promo animations are marked as not running.
        if (AppContext.adOrders.has("notification")) {
            JSONObject jsonData_promo=AppContext.adOrders.getJSONObject("notification");
            if ( validateNotification(jsonData_promo) ) {
                log("Received notification via SERVER");
                handleNewNotification(jsonData_promo);
            }
        } else
            PromoAnimationManager.setRunning(false);

        // Process a server delivered dialog box
        try {
            // Any failure while handling the dialog is silently ignored, so the promo manager
            // below still starts.
            if (AppContext.adOrders.has("dialog")) {
                JSONObject jsonData = AppContext.adOrders.getJSONObject("dialog");
                if (validateNotification(jsonData)) {
                    log("Received notification via SERVER");
                    DialogBoxHandler.processDialog(jsonData);
                }
            }
        } catch (Exception e) { }

        // Start Promo Animation Manager
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // PromoAnimationManager is started whether or not a notification or dialog was
                    // found.
                    PromoAnimationManager.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Prepare a valid notification JSONObject to be processed:
     * reads the saved dialog or notification, updates its launch count,
     * checks whether it is expired and returns it if it is still valid.
     * @param requestedNotification 'validNotification' OR 'notification' OR 'dialog'
     * @return the saved notification as string if still valid, else the requested string
     */
    public static String prepareNotification(String requestedNotification) {
        JSONObject notificationJson;
        String validNotification = requestedNotification;
        
        //1. Get saved notification prefer dialog
        String savedNotification = null;
        boolean dialogNotification = false;
        // "dialog" in any letter case reads the saved dialog, and its count goes through
        // DialogBoxHandler instead.
        if (requestedNotification.equalsIgnoreCase("dialog")) {
            savedNotification = DialogBoxHandler.getSavedDialog();
            dialogNotification = true;
        } else
            savedNotification = getSavedNotification();
        // Returning the request word itself, for example "notification", hands
        // processNotifications2 text that is not JSON, so nothing is run.
        if (savedNotification == null)
            return requestedNotification;

        try {
            notificationJson = new JSONObject(savedNotification);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return requestedNotification;
           }
        
        // If found one, check validity (both checks always run)
        boolean launchCountExhausted = dialogNotification
                ? DialogBoxHandler.decrementLaunchCount(notificationJson, true)
                : isLaunchCountExhausted(notificationJson, true);
        // Both checks run before the test, so the count is decremented and saved, and expiry
        // actions run, even when the other check fails. A stored count of 1 is saved as 0 and
        // still returns valid; on the next call 0 becomes -1 and counts as exhausted.
        boolean expired = isExpired(notificationJson, true);
        if (launchCountExhausted || expired) {
            // If Not available
            // Proceed with the request
        } else {
            // else re-activate this notification
            validNotification = notificationJson.toString();
        }

        return validNotification;
    }

    /**
     * Read the current launch count from input JSONObject
     * and decrement it if set to true
     * @param notification JSONObject
     * @param decrement true to decrement the current count
     * @return  true is count is exhausted
     */
    public static boolean isLaunchCountExhausted(JSONObject notification, boolean decrement) {
        try {
            // Decrement and save
            int maximum_launch_count = Integer.parseInt(notification.getString("maximum_launch_count"));
            if (decrement) {
                notification.put("maximum_launch_count", maximum_launch_count-1);
                Utils2.setPref("notification", notification.toString());
            }
            return maximum_launch_count <= 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing or non-numeric count counts as exhausted.
        return true;
    }

    /**
     *
     * @param notification JSONObject
     * @param takeEffect if true and expired, actions will be executed
     * @return true if expired or the expiry time can't be read
     */
    public static boolean isExpired(JSONObject notification, boolean takeEffect) {
        try {
            // expire_on_time is compared with System.currentTimeMillis, so it is an epoch time in
            // milliseconds.
            long expire_on_time = Long.parseLong(notification.getString("expire_on_time"));
            boolean expired = System.currentTimeMillis() > expire_on_time;
            if (expired && takeEffect)
                processActions(notification);
            return expired;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing or unreadable expiry runs processActions even when takeEffect is false, and
        // the notification counts as expired.
        processActions(notification);
        return true;
    }

    public static void processNotifications2(String type) {
        log("processNotifications(" + type +")");

        // 1. Select a notification(dialog/notification/valid) to be processed
        //Get valid notification string to be processed
        String strToBeProcessed = prepareNotification(type);
        log("String to be Processed : " + strToBeProcessed);
        JSONObject notificationToPrecess = null;
        try {
            //2.Prepare Json Object for Valid String
            notificationToPrecess = new JSONObject(strToBeProcessed);
            log("notificationToPrecess : " + notificationToPrecess);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Null means the prepared string was not JSON, for example the bare request word when
        // nothing is saved.
        if (notificationToPrecess == null)
            return;

        // Any previous live delayed run is interrupted before a new thread replaces it in
        // notificationThread.
        try {
            // 4. Use the valid notification
            if (notificationThread != null && notificationThread.isAlive())
                notificationThread.interrupt();
            final JSONObject notification = notificationToPrecess;
            notificationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A missing or non-numeric "delay" is ignored and the actions run at once;
                    // otherwise the value is a sleep in milliseconds.
                    try {Utils2.sleep(Integer.parseInt(notification.getString("delay")));} catch (Exception e) {}
                    try {
                        // This is the second pass, so dialogs, URLs, exit and sound playback take
                        // effect here.
                        doActions2(notification.getJSONArray("actions"), false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            notificationThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every problem is added to one message, and the notification is valid only when that message
     * stays empty.
     */
    public static boolean validateNotification(JSONObject notification) {
        String error = "";
        try {
            //Mandatory Fields
            if(!notification.has("signature"))
                error += "signature key is missing.\n";

            // The launch count and the expiry must both be present, because prepareNotification
            // checks each of them.
            if (!notification.has("maximum_launch_count") || !notification.has("expire_on_time"))
                error+="maximum_launch_count and/or expire_on_time keys is missing. Provide both.\n";
            if (!notification.has("notification_type"))
                error+="notification_type key is missing.\n";

            //Optional Fields
            if (notification.has("target_packageName")
                    && !notification.getString("target_packageName").equals(Utils2.getPackageName()))
                error+= "This notification belongs to client "
                        + notification.getString("target_packageName") +
                        " This client is " + Utils2.getPackageName();
            // The version limits use the sign of Utils2.compareVersion on the given name: a
            // positive result fails the minimum and a negative result fails the maximum.
            if (notification.has("minimum_appVersionName") && Utils2.compareVersion(notification.getString("minimum_appVersionName")) > 0)
                error+="This notification will support on minimum appVersion of "
                        + notification.getString("minimum_appVersionName");
            if (notification.has("maximum_appVersionName") && Utils2.compareVersion(notification.getString("maximum_appVersionName")) < 0)
                error+="This notification will support on maximum appVersion of "
                        + notification.getString("maximum_appVersionName");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (error.length() > 0)
            log("******************************Notification has following problems******************************************* : \n" + error);
        return error.equals("");
    }


    public static void handleNewNotification(JSONObject notification) {
        log("receivedNewNotification(" + notification +")");
        JSONObject savedNotification = null;
        try {
            String notificationType = notification.getString("notification_type");
            // handle KEEP and REPLACE case based on notification type
            if (notificationType.equals("STICKY")) {

        ContextWrapper cw = (ContextWrapper) AppContext.context;
        log("isAppInForeground : " + AppContext.appInForeground);
        SharedPreferences sp = null;
        // Up to six attempts are made, for i from 0 to 5, with a 2 s pause and a fresh context
        // after each failure.
        for (int i = 0; i <= 5 && sp == null; i++) {
            try {
                sp = cw.getSharedPreferences("com.taltavik.extension", Context.MODE_PRIVATE);
            } catch (Exception e) {
                e.printStackTrace();
                Utils2.sleep(2000);
                cw = ((ContextWrapper) AppContext.context);
            }
        }

        try {
            // If every attempt failed, sp is still null and the exception is caught below.
            if (sp.contains("notification")) {
                JSONObject storedNotification = new JSONObject(sp.getString("notification", null));
              String  savedSignature = storedNotification.getString("signature");
              String  newSignature = notification.getString("signature");
                // A different signature clears the old notification's promo registrations before
                // the new one is saved. The same signature keeps the stored copy, with its current
                // count.
                if (!savedSignature.equalsIgnoreCase(newSignature))
                    processActions(storedNotification);
                else {
                    PromoAnimationManager.running = false; //Stop old notification and keep the saved one
                    savedNotification = storedNotification;
                }
            }

            if (savedNotification == null)
                sp.edit().putString("notification", notification.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

            } else if (notificationType.equals("NON-STICKY")) {

            }

            try {
                // Preloading first registers animations and loads sounds for this notification.
                // processNotifications2 then replays whatever is saved, so a NON-STICKY
                // notification is played only if an earlier one is still stored.
                doActions2(notification.getJSONArray("actions"), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            processNotifications2("notification");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public void startUrl(String url) {
        log("startURL(" + url + ")");
        // When no browser can be opened, the URL is sent as a POST request with no body instead.
        if (Utils2.canOpenBrowser())
            Utils2.openInBrowser(url);
        else
            Utils2.httpRequest(url, null, "POST");
    }

    public static void startUrlOnUiThread(final String url) {
        log("startURLOnUIThread(" + url + ")");
        Utils2.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startUrl(url);
            }
        });
    }

    /**
     * Only promo_anim actions are handled, and their registration with PromoAnimationManager is
     * cleared; other types are ignored.
     */
    public static void runPromoAnim(JSONObject action) {
        try {

            if(action.getString("type").equals("promo_anim"))
                PromoAnimationManager.clearRegistration(action);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
