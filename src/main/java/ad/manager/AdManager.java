/*
 * Downloads and shows ads through per-spot waterfalls of ad units parsed from AppContext.adOrders.
 * initCaches must run first to create the maps. initAdManager then parses the orders on a
 * background thread and sets initialized, which the downloadAd threads poll before they do any
 * work. adCache is the shared state: a spot maps to an empty String while downloading and to a
 * TaskHandler once filled, and showAd and showAdNow take the handler out and drive it on the UI
 * thread. interstitialState, nativeState, currentAdType and lastShownTime tie showing back to
 * downloading and to the minimum gap between interstitials, and they are read and written from
 * several threads.
 */
package ad.manager;

import android.app.Activity;
import android.os.Looper;

import com.taltavik.riextensions.admanager.implementations.ServersideAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.AppContext;
import app.extensions.core.SettingsSync;
import app.util.KeyValueStore;
import app.editor.Logger;
import app.util.ParamMap;
import app.util.Utils2;

public class AdManager {

    /**
     * Minimum seconds between interstitial shows; showAd compares it with the whole seconds
     * elapsed since lastShownTime.
     */
    public static int minIntervalSeconds = 60;
    public static AdManagerListener listener;
    public static boolean initialized;
    /**
     * Spot name to download state: an empty String while a download runs, a TaskHandler once
     * filled, and no entry when neither.
     */
    public static ParamMap adCache;
    /**
     * Interstitial spot name to its CachedCounter[] waterfall, filled by fetchAdOrders.
     */
    public static ParamMap spotOrders;
    /**
     * Maps a unit's baseName to the Class that instantiateAd creates for it; nothing in this class
     * fills it.
     */
    public static ParamMap adClasses;
    /**
     * Null until fetchAdOrders finds the matching JSON list or resetSpotCaches sets empty arrays.
     */
    public static CachedCounter[] videoAdUnits, nativeAdUnits, bannerAdUnits;
    /**
     * Set to showing while an ad is on screen; downloadAdWithTimeout waits while the matching
     * state is showing.
     */
    public static ShowState interstitialState, nativeState;
    /**
     * Set when an interstitial or video closes or fails to show; its starting value of 0 lets the
     * first interstitial pass the interval check.
     */
    public static long lastShownTime = 0;
    public static boolean adsDisabled = false;
    /**
     * Chosen in showAd; decides whether a close or a failure updates lastShownTime.
     */
    public static AdType currentAdType;

    public static void setListener(AdManagerListener listener) {
        AdManager.listener = listener;
    }

    /**
     * Runs the synchronous setup on the calling thread, then parses ad orders on a new thread.
     * initialized becomes true even if parsing throws, so waiting downloads are released and then
     * use whatever unit arrays were built, possibly null.
     */
    public static void initAdManager()
    {
        try {
            interstitialState = nativeState = ShowState.notshowing;

            initServerSideAds();

            onInitHook();

            new Thread() {
                public void run() {
                    try {
                        initAdsAsync();
                        AdManager.initialized = true;
                    } catch (Exception e) {
                        AdManager.initialized = true;
                        Logger.error("AdManager->init->thread", e);
                        Utils2.reportException("AdManager->init->thread", e);
                    }
                }
            }.start();

        } catch (Exception e) {
            Logger.error("AdManager->init", e);
            Utils2.reportException("AdManager->init", e);
        }
    }

    /**
     * Empty extension point, run after server-side ad setup and before the order parse starts.
     */
    public static void onInitHook() {
    }

    public static void initAdsAsync() throws JSONException {
        AdManager.fetchAdOrders();//fetching ad orders from server
    }

    public static void initServerSideAds() {
        ServersideAd.e();
    }

    /**
     * Must run before initAdManager and before any download, because it creates the three maps
     * that downloadAd, fetchAdOrders and instantiateAd dereference. It also clears initialized, so
     * downloads wait for the next parse.
     */
    public static void initCaches() {
        AdManager.initialized = false;
        AdManager.adCache = new ParamMap();
        AdManager.spotOrders = new ParamMap();
        AdManager.adClasses = new ParamMap();

        // A missing key defaults to "false", so ads stay enabled unless disableInterstitialAds
        // stored true.
        adsDisabled = Boolean.parseBoolean(KeyValueStore.get("DisableAdsRIExtension", "false"));
        if (adsDisabled)
            Logger.info("InterstitialAds disabled");
        else Logger.info("InterstitialAds enabled");
    }

    /**
     * True only after a download stored a TaskHandler for the spot.
     */
    public static boolean isCachedAd(String spot) {
        return adCache.get(spot) != null && adCache.get(spot) instanceof TaskHandler;
    }

    /**
     * True while the empty-String marker put by a download thread is in place.
     */
    public static boolean isDownloading(String spot) {
        return adCache.get(spot) != null && adCache.get(spot) instanceof String;
    }

    /**
     * Starts an asynchronous download for one spot; the result arrives only through the listener's
     * onAdCached or onAdFailed, and an exception ends it with no callback. The spot name picks the
     * unit list: prefix video, prefix nativeAd, anything containing bannerAd, otherwise the
     * interstitial order stored in spotOrders.
     */
    public static void downloadAd(final String adName) {

        // Check init and run later if yet to complete
        if (!adName.startsWith("video") && adsDisabled) {
            // Video spots ignore the disable flag; every other spot is dropped here when the flag
            // is set.
            Logger.info(" Interstitial Ads are disabled ");
            return;
        }

        // The duplicate checks run on the caller thread only after init; before init they run
        // inside the thread once the wait ends.
        if (AdManager.initialized) {
            if (isCachedAd(adName)) { // Avoid caching of multiple instances
                return;
            }
            if (AdManager.isDownloading(adName)) { // Already downloading
                return;
            }
        }

        new Thread() {
            public void run() {

                // Loop until init completes
                if (!AdManager.initialized) {
                    Logger.info("Admanager:" + adName + ": (waiting for init to finish)");
                }

                // Polls once a second; the initAdManager thread sets initialized even when it
                // fails, so this loop ends once that thread finishes.
                while (!AdManager.initialized) {
                    Utils2.sleep(1000);
                }

                // Checked again because another request for the same spot may have finished or
                // started while this thread waited.
                if (isCachedAd(adName)) { // Avoid caching of multiple instances
                    return;
                }

                if (isDownloading(adName)) { // Already downloading
                    return;
                }

                // At most one video ad, named video1 or video2, is held at a time. For example, a
                // request for video2 sleeps until a cached video1 has been shown and removed.
                if (adName.startsWith("video")) {
                    // Wait until no other video ad is cached or downloading
                    while (isDownloading("video1") || isCachedAd("video1") || isDownloading("video2") || isCachedAd("video2")) {
                        Utils2.sleep(1000);
                    }
                }

                try {

                    // Marks the spot as downloading so concurrent requests are rejected; each exit
                    // below either replaces this marker with the handler or removes it.
                    getAdCache().put(adName, "");

                    try {
                        Logger.info("Admanager:" + adName + ": (starting download)");

                        TaskHandler ad;

                        // Each type makes two passes: the first respects the per-unit cache
                        // counters, and only if it yields nothing does the second retry the units
                        // the first pass skipped (see runWaterfall).
                        if (adName.startsWith("video")) {
                            Logger.info("<<CachedCount>>=================Downloading via cache count waterfall(Video)===============");
                            // Video waterfall

                            ad = tryWaterfall(adName, getVideoAdUnits(), true);

                            Logger.info("<<CachedCount>>=================Downloading via cache count waterfall complete(Video)===============");

                            if (ad == null) {
                                Logger.info("<<CachedCount>>=================Downloading without cache count waterfall(Video)===============");
                                // Without counter checks
                                ad = tryWaterfall(adName, getVideoAdUnits(), false);
                                Logger.info("<<CachedCount>>=================Downloading without cache count waterfall complete(Video)===============");
                            }
                        } else if (adName.startsWith("nativeAd")) {

                            Logger.info("<<CachedCount>>=================Downloading via cache count waterfall(native)===============");

                            // Native waterfall

                            ad = tryWaterfall(adName, getNativeAdUnits(), true);

                            Logger.info("<<CachedCount>>=================Downloading via cache count waterfall complete(native)===============");

                            if (ad == null) {

                                Logger.info("<<CachedCount>>=================Downloading without cache count waterfall(native)===============");

                                // Without counter checks
                                ad = tryWaterfall(adName, getNativeAdUnits(), false);

                                Logger.info("<<CachedCount>>=================Downloading without cache count waterfall complete(native)===============");
                            }
                        } else if (adName.contains("bannerAd")) {
                            Logger.info("<<CachedCount>>=================Downloading via cache count waterfall(banner)===============");

                            // Banner waterfall

                            ad = tryWaterfall(adName, getBannerAdUnits(), true);

                            Logger.info("<<CachedCount>>=================Downloading via cache count waterfall complete(banner)===============");

                            if (ad == null) {

                                Logger.info("<<CachedCount>>=================Downloading without cache count waterfall(banner)===============");

                                // Without counter checks
                                ad = tryWaterfall(adName, getBannerAdUnits(), false);

                                Logger.info("<<CachedCount>>=================Downloading without cache count waterfall complete(banner)===============");
                            }
                        }
                        // Interstitial with spot waterfall
                        else {

                            Logger.info("<<CachedCount>>=================Downloading via cache count waterfall(Interstitial)===============");

                            // A spot with no entry in spotOrders yields null here, which makes
                            // runWaterfall throw; the catch below then clears the marker with no
                            // listener callback.
                            ad = tryWaterfall(adName, (CachedCounter[]) getSpotOrders().get(adName), true);

                            Logger.info("<<CachedCount>>=================Downloading via cache count waterfall complete(Interstitial)===============");

                            if (ad == null) {
                                Logger.info("<<CachedCount>>=================Downloading without cache count waterfall(Interstitial)===============");
                                // Without counter checks
                                ad = tryWaterfall(adName, (CachedCounter[]) getSpotOrders().get(adName), false);
                                Logger.info("<<CachedCount>>=================Downloading without cache count waterfall complete(Interstitial)===============");
                            }
                        }

                        // Success replaces the marker with the handler so showAd can find it;
                        // failure removes the marker so a later downloadAd can retry.
                        if (ad != null) {
                            getAdCache().put(adName, ad);

                            if (AdManager.listener != null) {
                                listener.onAdCached(adName);
                            }
                        } else {
                            getAdCache().remove(adName);

                            if (AdManager.listener != null) {
                                listener.onAdFailed(adName);
                            }

                            Logger.info("Admanager:" + adName + ": (download failed!!!)");
                        }
                    } catch (Exception e1) {
                        // Removes whatever the spot holds, so it is not left marked as
                        // downloading.
                        if (getAdCache().get(adName) != null) {
                            getAdCache().remove(adName);
                        }
                        Logger.error("AdManager->downloadAd->thread:" + adName, e1);
                        Utils2.reportException("AdManager->downloadAd->thread:" + adName, e1);
                    }
                } catch (Exception e) {
                    if (getAdCache().get(adName) != null) {
                        getAdCache().remove(adName);
                    }
                    Logger.error("AdManager->downloadAd:" + adName, e);
                    Utils2.reportException("AdManager->downloadAd" + adName, e);
                }
            }
        }.start();
    }

    /**
     * Loads one unit on its own thread and waits up to adUnit.step seconds, polling once a second.
     * For example, step 8 gives up after about 8 s and returns null; the loader thread keeps
     * running, but its result is never read.
     */
    public static TaskHandler downloadAdWithTimeout(final String spot, final CachedCounter adUnit) {

        // Spot names containing native wait on nativeState and all others on interstitialState,
        // polling every 2 s until the showing ad closes or fails.
        if (spot.contains("native")) {
            while (AdManager.nativeState == ShowState.showing) {
                Utils2.sleep(2000);
            }
        } else {
            while (AdManager.interstitialState == ShowState.showing) {
                Utils2.sleep(2000);
            }
        }

        // Shared with the loader thread. cache is set as soon as the handler object exists, while
        // valid is set only after loading returns, so a timeout can still reset a half-loaded
        // handler.
        final CacheHolder holder = new CacheHolder();

        new Thread() {
            public void run() {
                holder.cache = loadAd(spot, adUnit, holder);
                holder.valid = true;
            }
        }.start();

        // Also stops early once the app has exited; valid may then still be false, and null is
        // returned.
        for (int i = 0; i < adUnit.step; i++) {
            Utils2.sleep(1000);
            if (holder.valid == true || AppContext.exited) {
                break;
            }
        }

        if (!holder.valid) {
            Logger.info("Time out:" + adUnit.baseName + ":" + spot);
            if (holder.cache != null)
                holder.cache.reset();
            return null;
        } else {
            return holder.cache;
        }
    }

    /**
     * Passes holder through so the handler becomes visible to the waiting thread before loading
     * finishes.
     */
    public static TaskHandler loadAd(String spot, CachedCounter adUnit, CacheHolder holder) {
        TaskHandler ad = instantiateAd(spot, adUnit, holder);
        return ad;
    }

    /**
     * Returns a loaded handler or null. Null comes when no class is registered for the baseName,
     * when the suffix used as unit ID is null, when matches returns false, or when anything
     * throws, including creating the instance.
     */
    public static TaskHandler instantiateAd(String spot, CachedCounter adUnit, CacheHolder holder) {
        TaskHandler ad = null;
        Object cls = adClasses.get(adUnit.baseName);

        final String adUnitID = adUnit.suffix;

        if (cls == null) {
            Logger.info("Ad implementation class not found for: " + adUnit.baseName);
            return ad;
        }

        // A unit without an ID is never tried, so the waterfall counts it as no fill.
        if (adUnitID == null) {
            try {
                Logger.info("Ad Unit ID missing" + adUnit.baseName + " spot " + spot);
                // Event data is built but not sent
                ParamMap data = new ParamMap();
                data.put("NetworkName", adUnit.baseName);
                data.put("spot", spot);
                data.put("LaunchCount", AppContext.launchCount);
            } catch (Exception e) {
                Logger.info(adUnit.baseName + "loading adUnitID missing event failed");
            }

            return ad;
        }

        try {
            // Needs a public no-argument constructor; a failed cast or constructor error is caught
            // by the Throwable handler below.
            ad = (TaskHandler) ((Class<?>) cls).newInstance();
            // Stored before loading so a caller that timed out can reset this instance.
            holder.cache = ad;
            Logger.info("Caching " + adUnit.baseName + " ad with spot = " + spot);
            Logger.info("Caching " + adUnit.baseName + " ad with ID = " + adUnitID);

            // Chartboost spots carry the country code
            if (adUnit.baseName.contains("chartboost")) {
                // For example, spot middle with country code US becomes middle__US; only the spot
                // passed to matches changes, not the adCache key.
                spot = spot + "__" + AppContext.countryCode;
            }

            // matches does the load with the spot and unit ID, and true is treated as a fill.
            if (ad.matches(spot, adUnitID)) {
                Logger.info("Ad loaded : " + adUnit.baseName + " : " + spot);
            } else {
                ad = null;
                Logger.info("Ad caching failed for:" + adUnit.baseName);
            }
        } catch (Throwable e) {
            ad = null;
            Logger.info("Ad caching failed with exception for:" + adUnit.baseName);
            Logger.error("adManager->downloadbyName", e);
        }

        return ad;
    }

    public static TaskHandler tryWaterfall(String spot, CachedCounter[] adUnits, boolean isCountBased) {
        return runWaterfall(spot, adUnits, isCountBased);
    }

    /**
     * Walks adUnits in order and returns the first handler that loads, or null. enabled is used as
     * a no-fill mark: the counter pass clears it on every unit and sets it on each unit it tried
     * that returned nothing. dirty marks a unit whose count is used up; the counter pass skips
     * dirty units, and the second pass may try them. An empty array returns null in both modes.
     */
    public static TaskHandler runWaterfall(String spot, CachedCounter[] adUnits, boolean isCounterBased) {
        /*
         * ==========WATERFALL==========
		 */

        // Without counter checks: give up once every unit is unfilled
        if (!isCounterBased) {
            // Second pass: if every unit got no fill in the counter pass, nothing is worth
            // retrying, so the marks are cleared and null is returned; for example, units A and B
            // both marked give null without any download.
            boolean shouldEnable = true;
            for (int name = 0; name < adUnits.length; name++) {
                if (!adUnits[name].enabled) {
                    shouldEnable = false;
                    break;
                }
            }
            if (shouldEnable == true) {
                for (int name = 0; name < adUnits.length; name++) {
                    adUnits[name].enabled = false;
                }
                return null;
            }
        } else {
            // The counter pass starts with every no-fill mark cleared.
            for (int name = 0; name < adUnits.length; name++) {
                adUnits[name].enabled = false;
            }
        }
        /*
         * check if all units are dirty and reset them if all are dirty
         */
        boolean shouldReset = true;
        for (int name = 0; name < adUnits.length; name++) {
            if (!adUnits[name].dirty) {
                shouldReset = false;
                break;
            }
        }
        if (shouldReset == true) {
            for (int name = 0; name < adUnits.length; name++) {
                // initialCount is refilled from count before reset(), so once every unit is used
                // up the whole list starts a new round; this also runs in the second pass.
                adUnits[name].initialCount = adUnits[name].count;
                adUnits[name].reset();
                adUnits[name].dirty = false;
                Logger.info("<<NewAd>> Resetting Default Cache count for " + adUnits[name].baseName);
            }
        }

        TaskHandler ad = null;
        for (int i = 0; i < adUnits.length; i++) {
            // A used-up count marks the unit dirty before the skip test, so in the counter pass a
            // unit whose count is 0 is skipped on this very visit.
            if (adUnits[i].initialCount <= 0) {
                Logger.info("<<NewAd>> Cache Counter is 0, setting isIgnored to true");
                adUnits[i].dirty = true;
            }
            Logger.info("<<CachedCount>> Downloading ad for spot = " + spot + " Ad = " + adUnits[i].baseName);

            if (adUnits[i].dirty && isCounterBased) {
                Logger.info("<<CachedCount>> Ad ignored = " + adUnits[i].key + " for spot = " + spot);
            } else {
                if (adUnits[i].dirty)
                    Logger.info("<<CachedCount>> Ad can be ignored but since no fill we will download this ad = " + adUnits[i].key);

                // For example, with A (count 2) and B (count 0), the counter pass tries A, marks
                // it no-fill and spends one count, then skips B as dirty; the second pass skips A
                // and tries B.
                if (isCounterBased) {
                    ad = downloadAdWithTimeout(spot, adUnits[i]);
                } else {
                    // The second pass tries only units without a no-fill mark. For a unit passed
                    // over, ad keeps its earlier value, which is null, because a non-null ad
                    // returns at once.
                    if (adUnits[i].enabled == false) {
                        ad = downloadAdWithTimeout(spot, adUnits[i]);
                        Logger.info("<<CachedCount>> ShouldIgnoreisIgnored is false download Ad which were ignored " + adUnits[i].baseName);
                    }
                }

                // Not filled
                if (ad == null && isCounterBased) {
                    // Only the counter pass records no fill; the second pass leaves marks
                    // unchanged.
                    adUnits[i].enabled = true;
                    Logger.info("<<CachedCount>> No fill fo this ad setting isUnfilled as true for " + adUnits[i].baseName);
                }
            }

            Logger.info("<<NewAd>> Current Cache Counter for spot =  " + spot + " and ad  = " + adUnits[i].baseName + " = " + adUnits[i].initialCount);

            // Each counter-pass visit to a unit with a positive count spends one, filled or not,
            // and save persists it. For example, count 2 drops to 1 and then to 0, and on the
            // visit after that the unit turns dirty.
            if (adUnits[i].initialCount > 0 && isCounterBased) {
                adUnits[i].initialCount--;
                adUnits[i].save();
                Logger.info("<<NewAd>> Cache Counter After Decreasing for ad " + adUnits[i].baseName + " " + adUnits[i].initialCount);
            }
            if (ad != null) {
                return ad;
            } else if (AppContext.exited) {
                Logger.info("App exited. Cancelling ad download for:" + spot);
                break;
            }
        }

        return null;
    }

    /**
     * Returns the shared array itself, so runWaterfall's counter changes apply to the stored
     * units.
     */
    public static CachedCounter[] getVideoAdUnits() {
        return videoAdUnits;
    }

    public static CachedCounter[] getNativeAdUnits() {
        return nativeAdUnits;
    }

    public static CachedCounter[] getBannerAdUnits() {
        return bannerAdUnits;
    }

    public static ParamMap getSpotOrders() {
        return spotOrders;
    }

    /**
     * Persists the flag that initCaches reads, so it survives restarts. It only stops new
     * non-video downloads: showAd does not check it, so interstitials already cached can still
     * show.
     */
    public static void disableInterstitialAds() {
        Logger.info(" Interstitial Ads disabled ");
        KeyValueStore.put("DisableAdsRIExtension", "true");
        adsDisabled = true;
    }

    /**
     * Reverses disableInterstitialAds both in memory and in storage.
     */
    public static void enableInterstitialAds() {
        Logger.info(" Interstitial Ads enabled ");
        KeyValueStore.put("DisableAdsRIExtension", "false");
        adsDisabled = false;
    }

    /**
     * Notifies the listener of the hidden ad and releases native downloads blocked in
     * downloadAdWithTimeout; both happen only when a listener is set.
     */
    public static void resetNativeState() {
        if (AdManager.listener != null) {
            listener.onAdHidden();
            nativeState = ShowState.notshowing;
        }
    }

    public static void resetCurrentState() {
        onInterstitialClosed();
    }

    /**
     * Runs when an interstitial closes or is refused by the interval. It records the time only for
     * interstitial and video types, so a close of type others leaves the interval running from the
     * previous show. Unlike onShowFailed it also fires onReset.
     */
    public static void onInterstitialClosed() {

        if (currentAdType == AdType.interstitialAd || currentAdType == AdType.video) {
            lastShownTime = System.currentTimeMillis();
        }

        if (AdManager.listener != null) {
            listener.onAdDismissed();
            listener.onReset();
            interstitialState = ShowState.notshowing;
        }
    }

    /**
     * Shows the cached ad for the spot if one is ready; a spot still downloading or never cached
     * returns silently with no callback.
     */
    public static void showAd(final String adName) {
        try {
            long currentTime = System.currentTimeMillis();
            // Spots containing start, middle or end are interstitials gated by minIntervalSeconds.
            // For example, 45 s after the last close deltaTime is 45 < 60, so the show is refused
            // and reported as a close of type others, which leaves lastShownTime unchanged.
            // Integer division means 59.9 s counts as 59.
            if (adName.contains("start") || adName.contains("middle") || adName.contains("end")) {
                currentAdType = AdType.interstitialAd;
                long deltaTime = (currentTime - lastShownTime) / 1000;
                if (deltaTime < minIntervalSeconds) {
                    currentAdType = AdType.others;
                    onInterstitialClosed();
                    return;
                }
            } else if (adName.contains("video")) {
                currentAdType = AdType.video;
            } else {
                currentAdType = AdType.others;
            }

            if (getAdCache().get(adName) instanceof String) {
                return;
            }
            if (getAdCache().get(adName) == null) {
                return;
            }
            // Native entries are removed from the cache without being shown.
            if (adName.contains("nativeAd")){
                getAdCache().remove(adName);
                return;
            }
            showAdOnMainThread(adName);

        } catch (Exception e) {
            onShowFailed();
            Logger.error("AdManager->showAd->thread:" + adName, e);
            Utils2.reportException("AdManager->showAd->thread:" + adName, e);
        }
    }

    /**
     * Runs showAdNow on the main thread: directly when already there, otherwise posted with
     * runOnUiThread of AppContext.activity, which must be an Activity or the cast throws into
     * showAd's catch.
     */
    public static void showAdOnMainThread(final String adName) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Running on UI thread
            showAdNow(adName);
        } else {
            // Post to the UI thread
            Activity activity = (Activity) AppContext.activity;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    showAdNow(adName);
                }
            });
        }
    }

    /**
     * Same bookkeeping as onInterstitialClosed except that onReset is not fired; the state is
     * cleared only when a listener is set.
     */
    public static void onShowFailed() {

        if (currentAdType == AdType.interstitialAd || currentAdType == AdType.video) {
            lastShownTime = System.currentTimeMillis();

        }
        if (AdManager.listener != null) {
            listener.onAdDismissed();
            interstitialState = ShowState.notshowing;
        }
    }

    /**
     * Takes the handler out of adCache (banner entries stay cached), marks non-banner ads as
     * showing and hands the spot to process. It then checks isReady on a background thread and
     * treats false as a failed show.
     */
    public static void showAdNow(final String adName) {
        try {
            // UI thread
            final TaskHandler ad = (TaskHandler) getAdCache().get(adName);

            if (ad != null) {
                Logger.info("Show " + ad.getClass().getName() + " Ad: spot = " + adName);
                final String simplifiedClassName = getAdCache().get(adName).getClass().getSimpleName();
                if (!adName.contains("bannerAd")) {
                    getAdCache().remove(adName);
                }
                Logger.info("SHOWING AD");
                try {
                    Logger.info("Show Ad" + ad.getClass().getSimpleName());
                    // Event data is built but not sent
                    ParamMap data = new ParamMap();
                    data.put("NetworkName", simplifiedClassName);
                    data.put("spot", adName);
                    data.put("LaunchCount", AppContext.launchCount);

                } catch (Exception e) {
                    Logger.info(simplifiedClassName + "AdShow event failed");
                }
                if (!adName.contains("banner")) {
                    interstitialState = ShowState.showing;
                }

                // Appending country code for Chartboost
                String finalAdName = adName;
                // The country suffix here depends on the handler's class name, not on the unit
                // baseName used in instantiateAd; for example, spot end becomes end__ followed by
                // the code.
                if (ad.getClass().getSimpleName().toLowerCase().contains("chartboost")) {
                    finalAdName = adName + "__" + AppContext.countryCode;
                    Logger.info("SPOT WITH COUNTRY CODE : " + finalAdName);
                }
                ad.process(finalAdName);
                new Thread() {
                    public void run() {
                        try {
                            // Only calls onShowCheckHook, which is empty here, so isReady is read
                            // right after the thread starts.
                            waitBeforeShowCheck();

                            // A handler that is not ready is reset and reported as failed with
                            // type others, so lastShownTime is not updated and the next
                            // interstitial is not delayed.
                            if (ad != null && !ad.isReady()) {
                                Logger.info(adName + ": AD FAILED TO SHOW (Time out) !!!!!");
                                ad.reset();
                                setCurrentAdType(AdType.others);
                                onShowFailed();

                            }
                        } catch (Exception e) {
                            Logger.error("AdManager->ad.isShown:" + adName, e);
                            Utils2.reportException("AdManager->ad.isShown:" + adName, e);
                        }
                    }
                }.start();

            } else {
                // A missing handler, for example one taken by an earlier show, is reported as a
                // failed show.
                onShowFailed();
            }
        } catch (Throwable e) {
            onShowFailed();
            Logger.error("AdManager->showAd:" + adName, e);
            Utils2.reportException("AdManager->showAd:" + adName, e);
        }
    }

    /**
     * Returns the value just set.
     */
    public static AdType setCurrentAdType(AdType type) {
        currentAdType = type;
        return currentAdType;
    }

    /**
     * interstitialAd and video update lastShownTime when an ad closes or fails; others never does.
     */
    public static enum AdType {
        interstitialAd,
        video,
        others
    }

    /**
     * showing blocks new downloads of the same kind in downloadAdWithTimeout.
     */
    public static enum ShowState {
        showing,
        notshowing
    }

    /**
     * Show Check Hooks
     */

    public static void waitBeforeShowCheck() {
        onShowCheckHook();
    }

    /**
     * Empty extension point, run on the check thread before isReady is read.
     */
    public static void onShowCheckHook() {
    }

    /**
     * Ad Order Parsing
     */

    public static void fetchAdOrders() throws JSONException {

        {
            // Waits up to 15 one-second polls for AppContext.adOrders, which is filled elsewhere;
            // if it is still null, nothing is parsed and every unit array keeps its previous
            // value.
            int e = 15; // Max wait (in seconds)
            while (AppContext.adOrders == null && e > 0) {
                e--;
                Utils2.sleep(1000);
            }
        }

        String key = "";
        // These values carry across entries and lists: an entry without maxCacheCount or adUnitId
        // reuses the last value parsed in any earlier list, starting from 999 and null.
        // resetCacheCountOnExit instead falls back to true for each entry.
        int timeout = 0, maxCacheCount = 999;
        Boolean resetCacheCountOnExit = true;
        String adUnitId = null;
        if (AppContext.adOrders == null) {
            Logger.info("Failed to get ad orders from server");
        } else {

            // Parse interstitials

            JSONArray spots = AppContext.adOrders.getJSONArray("ads");

            // Each element of ads holds a spot name and its order list. Each order entry needs
            // name and timeout; timeout is read with Integer.parseInt, so a non-numeric value
            // throws NumberFormatException out of the whole parse, and the initAdManager thread
            // catches it.
            for (int spot = 0; spot < spots.length(); spot++) {
                JSONObject spotJSON = spots.getJSONObject(spot);
                String spotName = spotJSON.getString("spot");
                JSONArray nameOrders = spotJSON.getJSONArray("order");
                CachedCounter[] parsedNames = new CachedCounter[nameOrders.length()];
                for (int nameIndex = 0; nameIndex < parsedNames.length; nameIndex++) {
                    key = nameOrders.getJSONObject(nameIndex).getString("name");
                    timeout = Integer.parseInt(nameOrders.getJSONObject(nameIndex).getString("timeout"));
                    if (nameOrders.getJSONObject(nameIndex).has("maxCacheCount"))
                        maxCacheCount = Integer.parseInt(nameOrders.getJSONObject(nameIndex).getString("maxCacheCount"));

                    if (nameOrders.getJSONObject(nameIndex).has("adUnitId"))
                        adUnitId = nameOrders.getJSONObject(nameIndex).getString("adUnitId");

                    if (nameOrders.getJSONObject(nameIndex).has("resetCacheCountOnExit"))
                        resetCacheCountOnExit = Boolean.parseBoolean(nameOrders.getJSONObject(nameIndex).getString("resetCacheCountOnExit"));
                    else
                        resetCacheCountOnExit = true;

                    parsedNames[nameIndex] = new CachedCounter(key, timeout, maxCacheCount, adUnitId);
                    // Interstitial counters are initialized with their spot name, the other lists
                    // with an empty string.
                    parsedNames[nameIndex].init(spotName, resetCacheCountOnExit);
                }
                getSpotOrders().put(spotName, parsedNames);
            }

            // Parse video ads

            if (AppContext.adOrders.has("videoAds")) {
                // A missing videoAds key leaves videoAdUnits as it was, which is null on first
                // run; video downloads then throw in runWaterfall and end in downloadAd's catch.
                JSONArray videoOrders = AppContext.adOrders.getJSONArray("videoAds");
                videoAdUnits = new CachedCounter[videoOrders.length()];
                for (int i = 0; i < videoAdUnits.length; i++) {
                    key = videoOrders.getJSONObject(i).getString("name");
                    timeout = Integer.parseInt(videoOrders.getJSONObject(i).getString("timeout"));
                    if (videoOrders.getJSONObject(i).has("maxCacheCount"))
                        maxCacheCount = Integer.parseInt(videoOrders.getJSONObject(i).getString("maxCacheCount"));

                    if (videoOrders.getJSONObject(i).has("adUnitId"))
                        adUnitId = videoOrders.getJSONObject(i).getString("adUnitId");

                    if (videoOrders.getJSONObject(i).has("resetCacheCountOnExit"))
                        resetCacheCountOnExit = Boolean.parseBoolean(videoOrders.getJSONObject(i).getString("resetCacheCountOnExit"));
                    else
                        resetCacheCountOnExit = true;

                    videoAdUnits[i] = new CachedCounter(key, timeout, maxCacheCount, adUnitId);
                    videoAdUnits[i].init("", resetCacheCountOnExit);
                }
            }

            // Parse native ads
            {
                // Same rules as the video list, applied to nativeAds.
                if (AppContext.adOrders.has("nativeAds")) {
                    JSONArray nativeAdOrders = AppContext.adOrders.getJSONArray("nativeAds");
                    nativeAdUnits = new CachedCounter[nativeAdOrders.length()];
                    for (int i = 0; i < nativeAdUnits.length; i++) {
                        key = nativeAdOrders.getJSONObject(i).getString("name");
                        timeout = Integer.parseInt(nativeAdOrders.getJSONObject(i).getString("timeout"));
                        if (nativeAdOrders.getJSONObject(i).has("maxCacheCount"))
                            maxCacheCount = Integer.parseInt(nativeAdOrders.getJSONObject(i).getString("maxCacheCount"));

                        if (nativeAdOrders.getJSONObject(i).has("adUnitId"))
                            adUnitId = nativeAdOrders.getJSONObject(i).getString("adUnitId");

                        if (nativeAdOrders.getJSONObject(i).has("resetCacheCountOnExit"))
                            resetCacheCountOnExit = Boolean.parseBoolean(nativeAdOrders.getJSONObject(i).getString("resetCacheCountOnExit"));
                        else
                            resetCacheCountOnExit = true;

                        nativeAdUnits[i] = new CachedCounter(key, timeout, maxCacheCount, adUnitId);
                        nativeAdUnits[i].init("", resetCacheCountOnExit);
                    }
                }
            }

            {
                // Parsing Banner Ads
                parseBannerAds(maxCacheCount, adUnitId, AppContext.adOrders);
            }
        }
    }

    /**
     * Reads bannerAds as an object holding an order array, unlike the other lists, which are plain
     * arrays. maxCacheCount and adUnitId arrive carried over from the earlier lists and keep
     * carrying between banner entries.
     */
    public static void parseBannerAds(int maxCacheCount, String adUnitId, JSONObject mergedObj) throws JSONException {
        String key = "";
        int timeout = 0;
        Boolean resetCacheCountOnExit = true;
        if (mergedObj.has("bannerAds")) {
            JSONArray bannerAds = mergedObj.getJSONObject("bannerAds").getJSONArray("order");

            bannerAdUnits = new CachedCounter[bannerAds.length()];
            for (int i = 0; i < bannerAdUnits.length; i++) {
                key = bannerAds.getJSONObject(i).getString("name");
                timeout = Integer.parseInt(bannerAds.getJSONObject(i).getString("timeout"));
                if (bannerAds.getJSONObject(i).has("maxCacheCount"))
                    maxCacheCount = Integer.parseInt(bannerAds.getJSONObject(i).getString("maxCacheCount"));

                if (bannerAds.getJSONObject(i).has("adUnitId"))
                    adUnitId = bannerAds.getJSONObject(i).getString("adUnitId");

                if (bannerAds.getJSONObject(i).has("resetCacheCountOnExit"))
                    resetCacheCountOnExit = Boolean.parseBoolean(bannerAds.getJSONObject(i).getString("resetCacheCountOnExit"));
                else
                    resetCacheCountOnExit = true;

                bannerAdUnits[i] = new CachedCounter(key, timeout, maxCacheCount, adUnitId);
                bannerAdUnits[i].init("", resetCacheCountOnExit);
            }
        }
    }

    /**
     * The forced argument is ignored; this only asks SettingsSync to sync its shared instance.
     */
    public static void syncAdSettings(boolean forced) {
        SettingsSync.sync(SettingsSync.instance);
    }

    /**
     * Replaces the start, middle and end orders and every unit list with empty arrays, so later
     * waterfalls return null at once instead of throwing on null; other spots in spotOrders are
     * left as they are.
     */
    public static void resetSpotCaches() {
        spotOrders.put("start", new CachedCounter[0]);
        spotOrders.put("middle", new CachedCounter[0]);
        spotOrders.put("end", new CachedCounter[0]);
        videoAdUnits = new CachedCounter[0];
        nativeAdUnits = new CachedCounter[0];
        bannerAdUnits = new CachedCounter[0];
    }

    public static ParamMap getAdCache() {
        return adCache;
    }

}
