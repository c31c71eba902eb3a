/*
 * Downloads, unpacks and tracks asset bundles, the zip archives of level maps, and decides which
 * bundle a requested asset path belongs to. State is held in static maps shared by the render
 * thread and worker threads: preloadedBundles (saved to Storage as key,checksum pairs),
 * preloadingBundles, foregroundBundles, bundleLoaders, bundleLevels and bundleViews. prepareBundle
 * and registerBundle lead to preloadBundle, which tries a shipped zip, then a cached local zip,
 * then downloadBundle. downloadBundle asks a server for a URL and checksum, checks the file's MD5,
 * unzips into assets_bundles_extracted and, for a foreground request, switches to the level
 * waiting on it. The maps must be built by initBundleMaps, which the entry points call lazily
 * while preloadedBundles is null, and bundleDependencies chains each level's zip to the next one
 * so it is queued in the background.
 */
package app.game;

import app.data.FileDownloader;
import app.data.ItemList;
import app.data.PlatformService;
import app.data.SafeMap;
import app.data.Storage;
import app.editor.Logger;
import app.effects.GameManager;
import app.menu.levelselect.GameplayScreen;
import app.scene.LoadingScreen;
import analytics.AnalyticsManager;
import app.util.ParamMap;
import app.util.Utils2;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BundleManager {
    /**
     * preloadedBundles maps a key such as maps_Level12 to the checksum it was verified against, or
     * to an empty string when it was unpacked from an internal or local zip. preloadingBundles
     * marks keys whose preload is running, and foregroundBundles holds keys a non-async caller
     * joined while a background download was already running. All three stay null until
     * initBundleMaps builds them.
     */
    public static SafeMap<String, String> preloadedBundles, preloadingBundles, foregroundBundles;
    /**
     * Loader per asset key, registered before its download starts so that a foreground request can
     * resume it and cancelLoaders can deactivate it.
     */
    public static SafeMap<String, FileDownloader> bundleLoaders;
    /**
     * Keyed by zip file name, for example maps_Level4.zip, with the zip names to queue after it.
     * Lookups must therefore append ".zip" to the key.
     */
    public static SafeMap<String, String[]> bundleDependencies;
    /**
     * Level id to open once the bundle key finishes downloading. downloadBundle acts on it only
     * for a foreground or promoted request.
     */
    public static SafeMap<String, Integer> bundleLevels = new SafeMap<>();
    /**
     * Component whose init() runs on the render thread before the waiting level's state is
     * created.
     */
    public static SafeMap<String, Component> bundleViews = new SafeMap<>();

    /**
     * Only paths containing one of these entries resolve to a bundle key in getBundleNameForPath.
     * The key is the entry with "/" turned into "_", so maps/Level12 gives maps_Level12.
     */
    public static String[] levelMapNames = {
            "maps/Level4",
            "maps/Level5",
            "maps/Level6",
            "maps/Level7",
            "maps/Level8",
            "maps/Level9",
            "maps/Level10",
            "maps/Level11",
            "maps/Level12",
            "maps/Level13",
            "maps/Level14",
            "maps/Level15",
            "maps/Level16",
            "maps/Level17",
            "maps/Level18",
            "maps/Level19",
            "maps/Level20",
            "maps/Level21",
            "maps/Level22",
            "maps/Level23",
            "maps/Level24",
            "maps/Level25",
            "maps/Level26",
            "maps/Level27",
            "maps/Level28",
            "maps/Level29",
            "maps/Level30",
    };

    /**
     * Preloaded one after another on the worker thread that initBundleMaps starts. Any ".zip"
     * suffix is stripped first.
     */
    public static String[] initialBundles = {
            "maps_Level4",
    };

    /**
     * Latch for showBundleError. The first failure clears it, and later failures do nothing until
     * it is set again. initBundleMaps also resets it to true.
     */
    public static boolean preloadEnabled = true;

    static {
        new ItemList<>();
    }

    public static void startDownload(String fileName, String bundleKey, boolean async) {
        BundleManager.downloadBundle(fileName, bundleKey, async);
    }

    public static SafeMap getPreloadingBundles() {
        return preloadingBundles;
    }

    public static SafeMap getBundleViews() {
        return bundleViews;
    }

    public static void cancelBundleLoading(String key) {
        BundleManager.cancelLoaders(key);
    }

    public static SafeMap getBundleLoaders() {
        return bundleLoaders;
    }

    /**
     * Returns the value passed in, not a previous value.
     */
    public static boolean setPreloadEnabled(boolean preloadEnabled) {
        BundleManager.preloadEnabled = preloadEnabled;
        return preloadEnabled;
    }

    public static String[] getInitialBundles() {
        return initialBundles;
    }

    /**
     * Ready means listed in preloadedBundles. The extracted files are not checked here;
     * prepareBundle does that check.
     */
    public static boolean isAssetReady(String assetLabel){
        return BundleManager.isPreloaded(assetLabel);
    }


    public static void preloadWithRetries(String assetLabel, boolean async) {
        BundleManager.preloadWithRetries2(assetLabel, async);
    }

    /**
     * Shows the connection alert and returns to state 508. The reason number comes from
     * downloadBundle: 1 for an unzip failure, 2 for exhausted attempts or an exception, 3 for no
     * connection, and 4 when a promoted foreground wait ends without success.
     */
    public static void showBundleError(final String bundleKey, final int reason) {
        // Deactivates every registered loader and removes only the loader stored under bundleKey.
        BundleManager.cancelLoaders(bundleKey);
        if (BundleManager.preloadEnabled) {
            BundleManager.preloadEnabled = false;
            System.out.println("Setting gameView:Menu View");
            PlatformService.stopLoading();
            Component screen=app.game.GameManager.currentScreen;
            // When the current screen is already on layer 508, only the flag is restored.
            // Otherwise the switch is posted to the render thread.
            if(screen==null|| screen.layer != 508) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Component current=app.game.GameManager.currentScreen;
                        app.game.GameManager.currentScreen=null;
                        if(current!=null){
                            current.init();
                        }
                        // Progress is reset to 0 before state 508 is created.
                        LoadingScreen.setTargetProgress(0.0f);
                        GameManager.createState(508);
                        // The flag is restored only inside the runnable, so other failures
                        // reported before the render thread has switched state are swallowed.
                        BundleManager.setPreloadEnabled(true);
                        PlatformService.showAlert("No Internet Connection", "Please check your internet connection and try again later. ");
                        // The reason and bundle key go to analytics as a downloadFailed event.
                        ParamMap params = new ParamMap();
                        params.put("reason", reason);
                        params.put("bundle", bundleKey);
                        AnalyticsManager.logEvent("downloadFailed", params, false);
                    }
                });
            } else {
                BundleManager.setPreloadEnabled(true);
            }
        }
    }

    /**
     * Prefers an internal asset. Otherwise it returns the path under the local extraction
     * directory, whether or not that file exists yet.
     */
    public static FileHandle getBundleFile(String path) {
        if (BundleManager.preloadedBundles == null) {
            BundleManager.initBundleMaps();
        }
        FileHandle file = Gdx.files.internal(path);
        if (file.exists()) {
            return file;
        }
        String bundleKey = BundleManager.getBundleNameForPath(path);
        if (bundleKey == null) {
            return Gdx.files.local("assets_bundles_extracted/" + path);
        }
        return Gdx.files.local("assets_bundles_extracted/" + path);
    }

    /**
     * Returns false when the asset can be read now, either because it is internal or because its
     * bundle is preloaded. Returns true when it cannot: the path maps to no bundle, or the bundle
     * is missing and a download has just been registered. In both cases the next level's bundle is
     * queued in the background when the current bundle has a dependency entry.
     */
    public static boolean prepareBundle(String path) {
        String bundleKey;
        Object[] keys2;
        String stored;
        String[] childBundles;
        if (BundleManager.preloadedBundles == null) {
            BundleManager.initBundleMaps();
        }
        FileHandle file = Gdx.files.internal(path);
        if (file.exists()) {
            return false;
        }
        bundleKey = BundleManager.getBundleNameForPath(path);
        if (bundleKey == null) {
            // An unknown path returns true without starting any download.
            System.out.println("This file is missing from bundles please add it" + path);
            return true;
        }
        // Expected extraction directory for the key. For maps_Level12 the "_" to "/" swap gives
        // assets_bundles_extracted/maps/Level12. A key like Scene_x becomes Scene/x and then turns
        // back into Scene_x, so that directory keeps its underscore.
        FileHandle file2 = Gdx.files.local("assets_bundles_extracted/" + bundleKey.replace("_", "/").replace("Scene/", "Scene_"));
        // When the key is marked preloaded but its directory is gone, the entry is dropped and
        // Storage rewritten, so neither this run nor the next start trusts it. Control then falls
        // into the download branch below.
        if (!file2.exists() && BundleManager.isPreloaded(bundleKey)) {
            preloadedBundles.remove(bundleKey);
            keys2 = preloadedBundles.keysArray();
            Object[] vals = preloadedBundles.valuesArray();
            stored = "";
            // Same key,value| format that persistPreloaded writes, with the trailing separator
            // cut. An empty map is stored as an empty string.
            for (int i =0; i < keys2.length; ++i) {
                String value = "";
                if (i < vals.length) {
                    value = vals[i].toString();
                }
                stored = stored + keys2[i] + "," + value + "|";
            }
            Storage.putString("preloaded_assets_bundles", stored.isEmpty() ? "" : stored.substring(0, stored.length() - 1));
        }
        if (!BundleManager.isPreloaded(bundleKey)) {
            // An updateCount other than -1 is the level waiting for this bundle. It is registered
            // once and reset to -1 so a later call does not reuse it.
            if(app.game.GameManager.updateCount!=-1) {
                BundleManager.registerBundle(bundleKey, app.game.GameManager.updateCount, app.game.GameManager.currentScreen, true);
                app.game.GameManager.updateCount = -1;
                if(app.game.GameManager.currentScreen!=null){
                        // Only with a current screen on layer 500 and an active gameplay screen
                        // with id 400 is the screen torn down now and state 524 shown. Screens in
                        // any other state stay registered in bundleViews, and downloadBundle tears
                        // them down on completion.
                        if(app.game.GameManager.currentScreen.layer==500&&GameplayScreen.activeScreen.screenId==400) {
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    Component screen=app.game.GameManager.currentScreen;
                                    app.game.GameManager.currentScreen=null;
                                    if(screen!=null){
                                        screen.init();
                                    }else{
                                        System.out.println("WEW");
                                    }
                                    // torn down here, so the completed download must not tear it down again
                                    BundleManager.bundleViews.remove(bundleKey);
                                    System.gc();
                                    GameManager.createState(524);
                                    LoadingScreen.setTargetProgress(LoadingScreen.getTargetProgress());
                                }
                            });
                        }
                }else{
                    // With no current screen, the state from app.effects.GameManager (the
                    // unqualified GameManager here) is re-initialised and state 524 created.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if(GameManager.currentState!=null){
                                GameManager.currentState.init();
                            }
                            GameManager.createState(524);
                        }
                    });
                }
            }else{
                // With no level waiting, the key is registered without a view, so the download
                // starts but causes no screen switch.
                BundleManager.registerBundle(bundleKey, -1, null, true);
            }

            // Children are queued asynchronously on their own threads. preloadBundle strips
            // ".zip", so maps_Level5.zip is tracked as maps_Level5. For example, requesting
            // maps_Level4 queues maps_Level5.
            childBundles = bundleDependencies.get(bundleKey + ".zip");
            if (childBundles != null) {
                for (final String childBundle : childBundles) {
                    if (BundleManager.isPreloaded(childBundle) || BundleManager.isPreloading(childBundle)) continue;
                    Logger.log("Is Preloaded " + BundleManager.isPreloaded(bundleKey) + " Is Preloading" + BundleManager.isPreloading(bundleKey));
                    BundleManager.preloadIfAbsent(childBundle, true, true);
                }
            }
            return true;
        }
        // The bundle is already preloaded, yet its successor is still queued before returning
        // false.
        childBundles = bundleDependencies.get(bundleKey + ".zip");
        if (childBundles != null) {
            for (String childBundle: childBundles) {
                if (BundleManager.isPreloaded(childBundle) || BundleManager.isPreloading(childBundle)) continue;
                Logger.log("Is Preloaded " + BundleManager.isPreloaded(bundleKey) + " Is Preloading" + BundleManager.isPreloading(bundleKey));
                BundleManager.preloadIfAbsent(childBundle, true, true);
            }
        }
        return false;
    }

    /**
     * Loops while a.exists() holds, for at most 10 passes, sleeping 3 s before each a.delete() call, so one
     * file can keep the thread alive about 30 s.
     */
    public static void deleteBundleFileAsync(final FileHandle a) {
        new Thread(new Runnable() {
            public void run() {
                int num_try=0;
                while (a.exists() && num_try<10) {
                    ++num_try;
                    PlatformService.sleepThread(3000);
                    a.delete();
                }
                // Prints how many delete passes ran. This is 0 when the file was already gone.
                System.out.println("MAX TRIES = "+num_try+" "+a.file().getPath());
            }
        }).start();
    }

    /**
     * Returns the bundle key for an asset path, or null for paths already under the extraction
     * directory or paths matching no entry in levelMapNames.
     */
    public static String getBundleNameForPath(String path) {
        String bundleKey = null;
        // Normalises the path first: backslashes become slashes and one leading and one trailing
        // slash are cut. For example, "\maps\Level12\" becomes "maps/Level12".
        path = path.replace('\\', '/');
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.contains("assets_bundles_extracted")) {
            return bundleKey;
        }
        for (int i =0; i < levelMapNames.length; ++i) {
            int end;
            // An entry matches only if it ends the path or is followed by a space or '/'. For
            // example, "maps/Level12/tiles.png" gives maps_Level12, while "maps/Level45" matches
            // nothing and returns null. The first match in array order wins.
            if (!path.contains(levelMapNames[i]) || (end = path.indexOf(levelMapNames[i]) + levelMapNames[i].length()) != path.length() && path.charAt(end) != ' ' && path.charAt(end) != '/') continue;
            if (levelMapNames[i].endsWith("/")) {
                bundleKey = (levelMapNames[i] + path.substring(path.lastIndexOf("/") + 1)).replace("/", "_");
                break;
            }
            bundleKey = levelMapNames[i].replace("/", "_");
            break;
        }
        return bundleKey;
    }

    /**
     * Streams the file in 16 KB chunks into MD5 and returns 32 lowercase hex digits, or an empty
     * string on any exception.
     */
    public static String computeMd5(FileHandle fileHandle) {
        try {
            byte[] buffer = new byte[16384];
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            InputStream is = fileHandle.read();
            int nread = 0;
            while ((nread = is.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, nread);
            }
            byte[] md5hash = messageDigest.digest();
            BigInteger number = new BigInteger(1, md5hash);
            String md5 = number.toString(16);
            // BigInteger drops leading zeros, so a digest whose first byte is 0x0f prints as 31
            // digits and gets one "0" prepended here.
            while (md5.length() < 32) {
                md5 = "0" +md5;
            }
            is.close();
            return md5;
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Deactivates every loader, then removes only the exceptionKey entry, so the other deactivated
     * loaders stay in the map. Before initBundleMaps has run, the call does nothing.
     */
    public static void cancelLoaders(String exceptionKey) {
        if (bundleLoaders != null) {
            for (Object k : bundleLoaders.keysArray()) {
                FileDownloader loader = bundleLoaders.get((String) k);
                if (loader != null) {
                    loader.setActive(false);
                }
            }
            bundleLoaders.remove(exceptionKey);
        }
    }

    /**
     * Replaces every tracking map with an empty one, which forgets any preload that was in flight.
     * It then restores the persisted preloaded set, checks it against the server checksums, builds
     * the dependency chain and starts the initial preloads.
     */
    public static void initBundleMaps() {
        FileDownloader.progressActive = false;
        BundleManager.preloadEnabled = true;
        BundleManager.foregroundBundles = new SafeMap<>();
        BundleManager.preloadedBundles = new SafeMap<>();
        BundleManager.preloadingBundles = new SafeMap<>();
        new SafeMap<>();
        BundleManager.bundleLoaders = new SafeMap<String, FileDownloader>();
        BundleManager.bundleDependencies = new SafeMap<>();
        String preloadedString = Storage.getString("preloaded_assets_bundles", null);
        FileHandle target = Gdx.files.local("assets_bundles_extracted");
        // Entries are restored only when both the stored string and the extraction directory
        // exist. Otherwise every bundle counts as not preloaded.
        if (preloadedString != null && target.exists()) {
            String osString = "";
            String[] preloadBundlearr = GeometryUtils.splitString(preloadedString, "|");
            String[] osArr = new String[preloadBundlearr.length];
            if (preloadBundlearr.length > 0) {
                for (int i =0; i < preloadBundlearr.length; ++i) {
                    String[] bundleKeyValue = GeometryUtils.splitString(preloadBundlearr[i], ",");
                    String value = "";
                    // An entry without a comma is restored with an empty checksum.
                    if (1 < bundleKeyValue.length) {
                        value = bundleKeyValue[1];
                    }
                    preloadedBundles.put(bundleKeyValue[0], value);
                    osArr[i] = bundleKeyValue[0];
                    if (i != preloadBundlearr.length - 1) {
                        osString = osString +bundleKeyValue[0]+".zip|";
                        continue;
                    }
                    osString = osString + bundleKeyValue[0] + ".zip";
                }
            }
            // At start-up the maps are built before loadAssetBundles has read this start's answer,
            // so the answer cached by the last start is used.
            String recentResponse = GameManager.recentChecksumResponse != null ? GameManager.recentChecksumResponse : GameManager.readChecksumFile();
            // Null, empty, "null" and "Bundle Name not defined" responses skip the check and keep
            // every restored entry. Otherwise the comma-separated checksums are compared by
            // position with the stored order. Example: stored "maps_Level4,abc|maps_Level5,def"
            // and response "abc,xyz" keep maps_Level4 and drop maps_Level5. Positions past the end
            // of the response are compared with an empty string.
            if (recentResponse != null && !recentResponse.equalsIgnoreCase("Bundle Name not defined") && !recentResponse.equalsIgnoreCase("") && !recentResponse.equalsIgnoreCase("null")) {
                String[] keysCombined = GeometryUtils.splitString(recentResponse, ",");
                for (int i =0; i < osArr.length; ++i) {
                    if (!preloadedBundles.containsKey(osArr[i])) continue;
                    String key = "";
                    if (i < keysCombined.length) {
                        key = keysCombined[i];
                    }
                    if (preloadedBundles.get(osArr[i]).equals(key)) continue;
                    preloadedBundles.remove(osArr[i]);
                }
            }
        }
        // Each level's zip names the following level's zip, Level3 through Level29, so opening
        // level N queues level N+1 in prepareBundle.
        BundleManager.bundleDependencies.put("maps_Level3.zip", new String[]{"maps_Level4.zip"});
        BundleManager.bundleDependencies.put("maps_Level4.zip", new String[]{"maps_Level5.zip"});
        BundleManager.bundleDependencies.put("maps_Level5.zip", new String[]{"maps_Level6.zip"});
        BundleManager.bundleDependencies.put("maps_Level6.zip", new String[]{"maps_Level7.zip"});
        BundleManager.bundleDependencies.put("maps_Level7.zip", new String[]{"maps_Level8.zip"});
        BundleManager.bundleDependencies.put("maps_Level8.zip", new String[]{"maps_Level9.zip"});
        BundleManager.bundleDependencies.put("maps_Level9.zip", new String[]{"maps_Level10.zip"});
        BundleManager.bundleDependencies.put("maps_Level10.zip", new String[]{"maps_Level11.zip"});
        BundleManager.bundleDependencies.put("maps_Level11.zip", new String[]{"maps_Level12.zip"});
        BundleManager.bundleDependencies.put("maps_Level12.zip", new String[]{"maps_Level13.zip"});
        BundleManager.bundleDependencies.put("maps_Level13.zip", new String[]{"maps_Level14.zip"});
        BundleManager.bundleDependencies.put("maps_Level14.zip", new String[]{"maps_Level15.zip"});
        BundleManager.bundleDependencies.put("maps_Level15.zip", new String[]{"maps_Level16.zip"});
        BundleManager.bundleDependencies.put("maps_Level16.zip", new String[]{"maps_Level17.zip"});
        BundleManager.bundleDependencies.put("maps_Level17.zip", new String[]{"maps_Level18.zip"});
        BundleManager.bundleDependencies.put("maps_Level18.zip", new String[]{"maps_Level19.zip"});
        BundleManager.bundleDependencies.put("maps_Level19.zip", new String[]{"maps_Level20.zip"});
        BundleManager.bundleDependencies.put("maps_Level20.zip", new String[]{"maps_Level21.zip"});
        BundleManager.bundleDependencies.put("maps_Level21.zip", new String[]{"maps_Level22.zip"});
        BundleManager.bundleDependencies.put("maps_Level22.zip", new String[]{"maps_Level23.zip"});
        BundleManager.bundleDependencies.put("maps_Level23.zip", new String[]{"maps_Level24.zip"});
        BundleManager.bundleDependencies.put("maps_Level24.zip", new String[]{"maps_Level25.zip"});
        BundleManager.bundleDependencies.put("maps_Level25.zip", new String[]{"maps_Level26.zip"});
        BundleManager.bundleDependencies.put("maps_Level26.zip", new String[]{"maps_Level27.zip"});
        BundleManager.bundleDependencies.put("maps_Level27.zip", new String[]{"maps_Level28.zip"});
        BundleManager.bundleDependencies.put("maps_Level28.zip", new String[]{"maps_Level29.zip"});
        BundleManager.bundleDependencies.put("maps_Level29.zip", new String[]{"maps_Level30.zip"});

        // The initial bundles are preloaded off the render thread, because preloadWithRetries2
        // sleeps and downloads on the calling thread. They run one after another, and an exception
        // prints and abandons the rest of the list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < BundleManager.getInitialBundles().length; ++i) {
                        String assetLabel=BundleManager.getInitialBundles()[i].replace(".zip", "");
                        if(!BundleManager.isAssetReady(assetLabel)){
                            BundleManager.preloadWithRetries(assetLabel,true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static boolean isPreloaded(String key) {
        if (BundleManager.preloadedBundles == null) {
            BundleManager.initBundleMaps();
        }
        return BundleManager.preloadedBundles.containsKey(key);
    }

    public static boolean isPreloading(String key) {
        // preloadedBundles stands in for both maps, since initBundleMaps creates them together.
        if (BundleManager.preloadedBundles == null) {
            BundleManager.initBundleMaps();
        }
        return BundleManager.preloadingBundles.containsKey(key);
    }

    /**
     * The map update and the Storage write are posted to the render thread. Until that runnable
     * runs, isPreloaded for this key still returns false. Example of the saved value:
     * "maps_Level4,abc|maps_Level5,".
     */
    public static void persistPreloaded(final String key, final String checksum) {
         Gdx.app.postRunnable(new Thread(new Runnable() {
            public void run() {
                preloadedBundles.put(key, checksum);
                Object[] keys = preloadedBundles.keysArray();
                Object[] vals = preloadedBundles.valuesArray();
                String stored = "";
                for (int i =0; i < keys.length; ++i) {
                    String value = "";
                    if (i < vals.length) {
                        value = vals[i].toString();
                    }
                    stored = stored + keys[i] + "," + value + "|";
                }
                // The trailing "|" is cut. The map always holds at least the entry just added, so
                // the string is never empty here.
                Storage.putString("preloaded_assets_bundles", stored.substring(0, stored.length() - 1));
            }
        }));
    }

    /**
     * Returns true only when the key is already preloaded or was unpacked here from an internal or
     * local zip. It returns false while another preload holds the key, whenever a download was
     * started (even one that finished on this thread), and on an exception. For example,
     * "maps/Level12.zip" gives sourcePath maps/Level12 and key maps_Level12.
     */
    public static boolean preloadBundle(String bundleKey, final boolean async, final boolean newThread) {
        if (BundleManager.preloadedBundles == null) {
            BundleManager.initBundleMaps();
        }
        final String sourcePath = bundleKey.replace(".zip", "");
        final String assetKey = sourcePath.replace("/", "_");
        try {
            String key = assetKey;
            if (BundleManager.isPreloaded(key)) {
                System.out.println("Asset Bundle already preloaded:" + key);
                return true;
            }
            if (BundleManager.preloadingBundles.containsKey(key)) {
                // A non-async caller joining a running preload promotes it: the key goes into
                // foregroundBundles and the existing loader is resumed, so downloadBundle switches
                // level when it finishes.
                if(!async){
                    foregroundBundles.put(sourcePath, sourcePath);
                    FileDownloader preloadActive = bundleLoaders.get(key);
                    if(preloadActive!=null){
                        preloadActive.resumeDownload(false,key);
                    }
                    System.out.println("Preloading on foregroud:" + key);
                }
                System.out.println("Asset Bundle already preloading:" + key);
                return false;
            }
            System.out.println("Preloading Asset bundle:" + key);
            // The marker is set before any zip is looked for, so concurrent calls for the same key
            // return false instead of starting a second preload.
            BundleManager.preloadingBundles.put(key, "");
            // A zip shipped with the app is unpacked with an empty checksum and left in place. If
            // the unzip fails, the local zip and then the download are tried.
            FileHandle internalFile = Gdx.files.internal("assets_bundles/" + sourcePath + ".zip");
            if (internalFile.exists()) {
                System.out.println("Asset bundle found in internal storage: " + sourcePath);
                if (!BundleManager.isPreloaded(key)) {
                    if (BundleManager.unzipBundle(internalFile, Gdx.files.getLocalStoragePath() + File.separator + "assets_bundles_extracted" + File.separator)) {
                        BundleManager.persistPreloaded(key, "");
                        BundleManager.preloadingBundles.remove(key);
                        return true;
                    }
                    System.out.println("Asset bundle unzip failed: " + sourcePath);
                }
            }
            // A cached local zip is deleted after either outcome, so a broken file is fetched
            // again instead of reused.
            FileHandle localFile = Gdx.files.local("assets_bundles/" + sourcePath + ".zip");
            if (localFile.exists()) {
                System.out.println("Asset bundle found in local storage: " + sourcePath);
                if (!BundleManager.isPreloaded(key)) {
                    if (BundleManager.unzipBundle(localFile, Gdx.files.getLocalStoragePath() + File.separator + "assets_bundles_extracted" + File.separator)) {
                        BundleManager.persistPreloaded(key, "");
                        localFile.delete();
                        BundleManager.preloadingBundles.remove(key);
                        return true;
                    }
                }
                System.out.println("Asset bundle unzip failed, deleting...: " + sourcePath);
                localFile.delete();
            }
            // On a new thread, the marker is removed once the download returns. On this thread,
            // downloadBundle clears it itself at its end.
            if (newThread) {
                new Thread(new Runnable() {
                    public void run() {
                        BundleManager.startDownload(sourcePath, assetKey, async);
                        BundleManager.getPreloadingBundles().remove(assetKey);
                    }
                }).start();
            } else {
                BundleManager.downloadBundle(sourcePath, assetKey, async);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void registerBundle(String bundleKey, int levelID, Component view, boolean async) {
        // The first level and view registered for a key win; later ones are ignored until a
        // completed download (or, for the view, the switch to the wait screen) removes them.
        if (levelID != -1 && !bundleLevels.containsKey(bundleKey)) {
            bundleLevels.put(bundleKey, levelID);
        }
        if (view != null && !bundleViews.containsKey(bundleKey)) {
            bundleViews.put(bundleKey, view);
        }
        // Starts a non-async preload on its own thread. If one is already running for the key, the
        // call promotes it to the foreground instead.
        BundleManager.preloadIfAbsent(bundleKey, false, true);
    }

    public static void downloadBundle(final String sourcePath, final String assetKey, boolean async) {
        boolean success = false;
        // At most three attempts, 3 s apart with no pause after the last; an exception counts as
        // a failed attempt.
        for (int i =3; i > 0; --i) {
            try {
                // Each attempt first checks connectivity. Without it, the attempt only waits,
                // unless it is the last one.
                if (app.menu.levelselect.LoadingScreen.checkConnection()) {
                    String params = "";
                    // Non-desktop builds send the device parameters from Utils2, and desktop sends
                    // fixed package name and app version fields. Every request then names the
                    // bundle zip.
                    if (Gdx.app.getType() != Application.ApplicationType.Desktop) {
                        params =Utils2.toQueryString(Utils2.getDeviceParams(false));
                    } else {
                        params = params + "&packageName=" + "com.example.game";
                        params = params + "&appVersion=" + 16;
                    }
                    String serverUrl = "https://bundles.example/RemoteAssets/getAssetBundle.php";
                    params = params + "&bundleName=" + sourcePath + ".zip";
                    String response = PlatformService.sendRequest(serverUrl,params);
                    // The response is JSON with url, checksum and filesize fields. A null response
                    // counts as a failed attempt.
                    if (response != null) {
                        JsonReader parser = new JsonReader();
                        JsonValue data = parser.parse(response);
                        String bundleUrl = data.getString("url");
                        String checksum = data.getString("checksum");
                        long fileSize = data.getLong("filesize");
                        // Background downloads use one part, and a non-async request sets
                        // partCount to 3.
                        FileDownloader downloader = new FileDownloader(1);
                        if (!async) {
                            downloader.partCount = 3;
                        }
                        bundleLoaders.put(assetKey,downloader);
                        // The file is written to the local assets_bundles zip path, then verified
                        // against the server checksum.
                        downloader.downloadFile(sourcePath, bundleUrl, Gdx.files.local("assets_bundles/" + sourcePath + ".zip"), fileSize, async);
                        FileHandle bundle = Gdx.files.local("assets_bundles/" + sourcePath + ".zip");
                        boolean md5Matched = false;
                        try {
                            // A GdxRuntimeException while hashing leaves md5Matched false, so the
                            // file is treated like a mismatch.
                            md5Matched = BundleManager.computeMd5(bundle).equals(checksum);
                        } catch (GdxRuntimeException e) {
                            e.printStackTrace();
                        }
                        if (!md5Matched) {
                            System.out.println("Incorrect bundle checksum: " + BundleManager.computeMd5(bundle) + " :" + sourcePath);
                            // deleted at once: a retry must not find it and unpack it unchecked
                            bundle.delete();
                        } else if (bundle.exists() && md5Matched) {
                            System.out.println("Asset bundle found in remote storage: " + sourcePath);
                            // On a successful unzip the checksum is persisted, the zip deleted in
                            // the background and the preloading marker cleared.
                            if (BundleManager.unzipBundle(bundle, Gdx.files.getLocalStoragePath() + "assets_bundles_extracted/")) {
                                BundleManager.persistPreloaded(assetKey, checksum);
                                BundleManager.deleteBundleFileAsync(bundle);
                                BundleManager.preloadingBundles.remove(assetKey);
                                if (bundleLevels.get(assetKey) != null) {
                                    final int level = bundleLevels.get(assetKey);
                                    // The level switch happens only for a non-async call or one
                                    // promoted into foregroundBundles. A background completion
                                    // posts no switch.
                                    if (level != -1 && (!async || foregroundBundles.containsKey(assetKey))) {
                                        System.out.println("Setting gameView:" + level);
                                        PlatformService.stopLoading();
                                        // On the render thread: run init() on the waiting view,
                                        // drop it, deactivate every loader, remove this key's
                                        // loader, then create the level's state.
                                        Gdx.app.postRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                Component view = BundleManager.bundleViews.get(assetKey);
                                                try {
                                                    if (view != null) {
                                                        view.init();
                                                    }
                                                    BundleManager.bundleViews.remove(assetKey);
                                                    BundleManager.cancelBundleLoading("");
                                                    BundleManager.bundleLoaders.remove(assetKey);
                                                }
                                                catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                System.gc();
                                                GameManager.createState(level);
                                            }
                                        });
                                    }
                                    // The level entry and foreground mark are cleared whether or
                                    // not a switch was posted, so a background completion also
                                    // drops a level that was registered for it.
                                    foregroundBundles.remove(assetKey);
                                    bundleLevels.remove(assetKey);
                                }
                                success = true;
                                break;
                            }
                            // The checksum matched but unpacking failed. The zip is removed, and
                            // only a non-async call reports reason 1. success is set so that the
                            // check after the loop shows no second error.
                            BundleManager.deleteBundleFileAsync(bundle);
                            BundleManager.preloadingBundles.remove(assetKey);
                            System.out.println("unzip failed.." + assetKey + " is On bg " + async);
                            if (!async) {
                                BundleManager.showBundleError(assetKey, 1);
                            }
                            BundleManager.bundleLoaders.remove(assetKey);
                            // the failure has already been reported, so no further error is shown
                            success = true;
                            break;
                        }
                    }
                    // Reached after a null response or a checksum mismatch. On the last attempt, a
                    // non-async call reports reason 2.
                    if (i <= 1) {
                        System.out.println("Max tries over..but internet is connected" + assetKey + " is On bg " + async);
                        if (!async) {
                            BundleManager.showBundleError(assetKey, 2);
                        }
                        break;
                    }
                } else if (i <= 1) {
                    System.out.println("Max tries over..no internet" + assetKey + " is On bg " + async);
                    if (!async) {
                        BundleManager.showBundleError(assetKey, 3);
                    }
                    break;
                }
                System.out.println("Max tries over.." + assetKey + " is On bg " + async);
                // Every attempt but the last waits 3 s before the next.
                if (i > 1) {
                    PlatformService.sleepThread(3000);
                }
            }
            catch (Exception e2) {
                e2.printStackTrace();
                // An exception on the last attempt reports reason 2 for a non-async call. Earlier
                // attempts wait 3 s and retry.
                if (i <= 1) {
                    if (!async) {
                        BundleManager.showBundleError(assetKey, 2);
                    }
                    break;
                }
                PlatformService.sleepThread(3000);
            }
        }
        // A background download that a foreground caller joined shows reason 4 on failure, since
        // that caller is waiting for it.
        if (BundleManager.foregroundBundles.containsKey(assetKey) && !success) {
            BundleManager.bundleLoaders.remove(assetKey);
            BundleManager.foregroundBundles.remove(assetKey);
            BundleManager.showBundleError(assetKey, 4);
        }
        // The marker is always cleared on exit, so a later preloadBundle can start over.
        BundleManager.preloadingBundles.remove(assetKey);
    }

    /**
     * Makes up to three preloadBundle passes 3 s apart, downloading on this thread. Each pass's
     * downloadBundle makes up to three attempts of its own, so a bundle can see up to nine
     * attempts.
     */
    public static void preloadWithRetries2(String key, boolean async) {
        if (!BundleManager.isPreloaded(key)) {
            int i = 3;
            // preloadBundle returns false even after a successful download. In that case the next
            // pass, 3 s later, finds the key preloaded and returns true, which ends the loop with
            // i still above 0.
            while (i > 0 && !BundleManager.preloadBundle(key, async, false)) {
                --i;
                if (i > 0) {
                    PlatformService.sleepThread(3000);
                }
            }
            // i reaches 0 only when all three passes returned false.
            if (i == 0) {
                System.out.println("Assets bundle preloading failed: " + key);
            }
        }

    }

    public static void preloadIfAbsent(String key, boolean async, boolean exception) {
        if (!BundleManager.isPreloaded(key)) {
            // The third argument is passed on as newThread.
            BundleManager.preloadBundle(key, async, exception);
        }
    }

    /**
     * Extracts every entry of the archive under destDirectory and reports whether any file was
     * written.
     */
    public static boolean unzipBundle(FileHandle src, String destDirectory) {
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        byte[] buffer = new byte[1024];
        // Becomes true only once a file entry is written, so an archive holding only directories
        // returns false; an IOException (or libGDX's GdxRuntimeException, such as for an archive
        // deleted meanwhile) after some files were written still returns true.
        boolean success = false;
        try {
            String destPath = destDir.getCanonicalPath();
            ZipInputStream zis = new ZipInputStream(src.read());
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                String fileName = ze.getName();
                // Backslash separators in entry names are turned into slashes, so those entries
                // land in nested directories.
                fileName = fileName.replace("\\", "/");
                File newFile = new File(destDirectory, fileName);
                // entries must stay inside the destination directory
                String entryPath = newFile.getCanonicalPath();
                // For example, an entry named "../x" resolves outside destPath and ends the unpack
                // with false. Files written before it stay on disk.
                if (!entryPath.equals(destPath) && !entryPath.startsWith(destPath + File.separator)) {
                    return false;
                }
                // A directory entry creates the directory itself, and a file entry creates its
                // parent. Failing to create either returns false.
                File parent = newFile;
                if (!ze.isDirectory()) {
                    parent = newFile.getParentFile();
                }
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    return false;
                }
                if (ze.isDirectory()) {
                    zis.closeEntry();
                    ze = zis.getNextEntry();
                    continue;
                }
                FileOutputStream fos = new FileOutputStream(newFile);
                int len;
                // Each entry is copied in 1 KB reads until its end.
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
                success = true;
                zis.closeEntry();
                ze = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();
            src.read().close();
        }
        catch (IOException | GdxRuntimeException ex) {
            ex.printStackTrace();
        }
        return success;
    }

}
