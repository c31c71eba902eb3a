/*
 * Sets up analytics at startup and records event parameters for later use. init needs the
 * flurry_key config entry, starts a session under the SDK and consent flags or the enabled flag,
 * starts a background thread that fills requestParams with device parameters, initializes Firebase
 * and then re-puts each fetched remote-config entry through putRemoteConfig under lock. logEvent
 * and logPaymentEvent copy a ParamMap into the shared eventParams map, clearing it first. All
 * state is static and shared by every caller.
 */
package analytics;

import android.os.Bundle;

import app.AppContext;
import com.game.engine.SdkSettings;
import com.game.engine.remoteconfig.RemoteConfig;
import app.editor.Logger;
import app.util.ParamMap;
import app.util.Utils2;
import com.game.engine.services.firebase.setup.FirebaseSetup;
import com.game.engine.services.firebase.setup.RemoteConfigFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AnalyticsManager
{
    /**
     * When true, init starts a session whatever the SDK flags say; setEnabled only has an effect
     * on init if it is called first.
     */
    public static boolean enabled = true;
    /**
     * Holds only the parameters of the most recent logEvent or logPaymentEvent call, because both
     * clear it first; keys and values are stored as toString forms.
     */
    public static Map<String, String> eventParams = new HashMap<>();
    /**
     * Filled by the thread that collectRequestParams starts, so it may be empty or partly filled
     * right after init returns; entries are only appended here, never cleared.
     */
    public static List<NameValuePair> requestParams = new ArrayList<>();


    public static void setDeviceUid(String uid)
    {
    }

    public static void init()
    {
        Logger.log("Analytics Manager init");


        // Without this key init returns early, so no session, request parameters, Firebase setup
        // or remote config.
        if (AppContext.config.get("flurry_key") == null)
        {
            Logger.log("flurry not found");
            return;
        }

        try
        {
            Map iapInfo = new HashMap();
            iapInfo.put("IAB", "iabString");
            // Starts a session when analytics is enabled in the SDK settings and allowed by the
            // app, or when it is forced.
            if (((SdkSettings.getInstance().isAnalyticsEnabled()) && (AppContext.analyticsAllowed)) || SdkSettings.getInstance().forceAnalytics)
            {
                startSession();
            }

            // Independent of the check above, so both branches can run.
            if (enabled)
            {
                startSession();
            }

            // Returns at once; the device parameters arrive later on a background thread.
            collectRequestParams();


            FirebaseSetup.init();

            // The nested try logs a remote-config failure on its own, without skipping to the
            // outer catch.
            try
            {
                RemoteConfigFetcher.fetch();

                // Holding lock for the whole loop keeps putRemoteConfig calls from other threads
                // out of the map while it is iterated; putRemoteConfig takes the same lock again,
                // which Java monitors allow for the same thread.
                synchronized (lock)
                {
                    for (Object key : RemoteConfig.values.keys())
                    {
                        putRemoteConfig((String)key, (String)RemoteConfig.values.get(key));
                    }
                }

            }
            catch (Exception remoteConfigError)
            {
                Logger.log("Failed To initialze Remote config.");
                remoteConfigError.printStackTrace();
            }
        }
        catch (Exception initError)
        {
            initError.printStackTrace();
        }
    }

    public static void setEnabled(boolean enabled)
    {
        AnalyticsManager.enabled = enabled;
    }

    public static void startSession()
    {
        Logger.log("Analytics Manager startSession");
    }

    public static void endSession()
    {
        Logger.log("Analytics Manager endSession");
    }

    /**
     * The timed flag is not read; spaces in keys and values become underscores, e.g. "level name"
     * is stored as "level_name".
     */
    public static void logEvent(String eventId, ParamMap params, boolean timed)
    {
        Logger.log("Analytics Manager logEvent:" + eventId);
        eventParams.clear();

        if (params != null)
        {
            ParamMap pm = params;
            Object keys[] = pm.keys();
            // Only warns; every parameter is still copied.
            if (keys.length > 10)
            {
                Logger.log("WARNING!!! MORE THAN 10 PARAMETERS SENT WITH EVENT (MAX 10 for FLURRY, MAX 25 for Firebase)");
            }
            for (int i = 0; i < keys.length; i++)
            {
                eventParams.put(keys[i].toString().replaceAll(" ", "_"), pm.get(keys[i]).toString().replaceAll(" ", "_"));
                Logger.log(keys[i] + " --> " + pm.get(keys[i]));
            }
        }

        // The Firebase event is built on Android only: the desktop start has no android.os.Bundle.
        if (AppContext.context != null)
        try
        {
            // Here \s+ collapses a run of whitespace into one underscore, so "a  b" gives "a_b" in
            // the bundle but "a__b" in eventParams.
            Bundle bundle = new Bundle();

            Object keys[] = params.keys();

            try {
                for (int i = 0; i < keys.length; i++) {
                    bundle.putString(((keys[i])+"").replaceAll("\\s+", "_"), (params.get(keys[i])+"").replaceAll("\\s+", "_"));
                }
            }catch (Exception e){
                Logger.log("Error Logging FireBaseEvent");
                e.printStackTrace();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Swaps a null params for an empty ParamMap and swallows any exception, so a caller such as
     * the purchase callback is never interrupted by analytics; timed is always passed on as false.
     */
    public static void logEventSafe(String eventId, ParamMap params, boolean timed)
    {
        try {
            if (params == null){
                params = new ParamMap();
            }
            logEvent(eventId, params, false);
        }catch (Exception e){
            Logger.log("Error logging Event");
        }
    }

    /**
     * productID and productCost are not read; unlike logEvent, keys and values are stored without
     * replacing spaces.
     */
    public static void logPaymentEvent(int productID, Object productCost, ParamMap params)
    {
        Logger.log("Analytics Manager log PaymentEvent");
        eventParams.clear();

        if (params != null)
        {
            ParamMap pm = params;
            Object keys[] = pm.keys();
            if (keys.length > 10)
            {
                Logger.log("WARNING!!! MORE THAN 10 PARAMETERS SENT WITH EVENT (MAX 10 for FLURRY, MAX 25 for Firebase)");
            }
            for (int i = 0; i < keys.length; i++)
            {
                eventParams.put(keys[i].toString(), pm.get(keys[i]).toString());
                Logger.log(keys[i] + " --> " + pm.get(keys[i]));
            }
        }
    }


    public static void putRemoteConfig(String key, String value)
    {
        synchronized (lock) {
            RemoteConfig.values.put(key, value);
        }
    }


    public static void collectRequestParams()
    {
        // Device lookup and parsing run off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ParamMap requestParamsMap = Utils2.getDeviceParams(false);

                setDeviceUid((String)requestParamsMap.get("deviceUID"));

                String requestParameters = Utils2.toQueryString(requestParamsMap);
                // Pairs split on "&" and then "=": "a=b=c" keeps only "b" as the value, and "a="
                // splits to just ["a"], so it is dropped.
                String params[] = requestParameters.split("&");

                Logger.log("requestParameters:  (count: " + params.length + ")");

                for (int i = 0; i < params.length; i++) {
                    if (params[i].contains("=")) {
                        String parts[] = params[i].split("=");
                        if (parts.length >= 2) {
                            AnalyticsManager.requestParams.add(new BasicNameValuePair(parts[0], parts[1]));
                            Logger.log(parts[0] + " ==> " + parts[1]);
                        }
                    }
                }
            }
        }).start();
    }


    /**
     * Monitor shared by init and putRemoteConfig; it is final, so every thread synchronizes on the
     * same object.
     */
    public static final Object lock = new Object();
}
