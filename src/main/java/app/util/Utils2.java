/*
 * Static helpers for the service code: running work on the UI thread, passing through to
 * preferences and analytics, app version and device facts, building request parameters and query
 * strings, and blocking HTTP and file work. Android calls cast AppContext.context to Context or
 * Activity. Only runOnUiThread, getVersion and the screen size have desktop paths, so the other
 * helpers need the Android context set. The network and file helpers log failures and return null
 * or false instead of throwing, and they block the calling thread.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.badlogic.gdx.Gdx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import analytics.AnalyticsManager;
import app.AppContext;
import app.data.PlatformService;
import app.editor.Logger;

/**
 * Static helpers of the service code: threads, preferences, device and app facts, request
 * parameters, HTTP and files. Android facts come from AppContext.context.
 */
public class Utils2 {

    static Context context() {
        return (Context) AppContext.context;
    }

    public static void sleep(int ms) {
        PlatformService.sleepThread(ms);
    }

    /** Queues the exception for the error reporter, tagged with where it happened. */
    public static void reportException(String where, Throwable e) {
        // A Throwable that is not an Exception, such as an Error, is wrapped so the reporter gets
        // an Exception with it as the cause.
        PlatformService.reportError(where, e instanceof Exception ? (Exception) e : new Exception(e));
    }

    /**
     * Runs r on the Android UI thread; without a context (desktop) on the libGDX render thread.
     * Methods that desktop code reaches test AppContext.context for null, never with instanceof,
     * because the Android classes are not there on desktop.
     */
    public static void runOnUiThread(Runnable r) {
        // Without Gdx.app as well, r runs at once on the calling thread.
        if (AppContext.context != null)
            ((Activity) AppContext.context).runOnUiThread(r);
        else if (Gdx.app != null)
            Gdx.app.postRunnable(r);
        else
            r.run();
    }

    // ---- preferences (KeyValueStore) ----

    public static String getPref(String key, String def) {
        return KeyValueStore.get(key, def);
    }

    public static void setPref(String key, String value) {
        KeyValueStore.put(key, value);
    }

    public static void removePref(String key) {
        KeyValueStore.remove(key);
    }

    public static void trackEvent(String event) {
        AnalyticsManager.logEventSafe(event, null, false);
    }

    // ---- app and device ----

    public static String getPackageName() {
        return context().getPackageName();
    }

    static PackageInfo packageInfo() throws Exception {
        // Flags 0 fill only the basic package fields, such as versionName and versionCode.
        return context().getPackageManager().getPackageInfo(getPackageName(), 0);
    }

    /** The app's version name; off Android the version in the jar manifest, or "" if it has none. */
    public static String getVersion() {
        if (AppContext.context != null) {
            try {
                return packageInfo().versionName;
            } catch (Exception e) {
                Logger.error("Utils2->getVersion", e);
                return "";
            }
        }
        // getImplementationVersion reads the jar manifest's Implementation-Version and is null
        // when the classes do not run from such a jar.
        Package p = Utils2.class.getPackage();
        String v = p == null ? null : p.getImplementationVersion();
        return v == null ? "" : v;
    }

    /**
     * Compares version (dotted numbers, e.g. "1.4.2") with the app's version name: above 0 when
     * version is higher than the app's (the app is older), below 0 when lower, 0 when equal.
     */
    public static int compareVersion(String version) {
        // Example: "1.10" against app version "1.9.3" compares 1 with 1, then 10 with 9, and
        // returns 1. "1.4" against "1.4.0" counts the missing part as 0 and returns 0.
        String[] a = version.trim().split("\\.");
        String[] b = getVersion().trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A part such as "3-beta" counts as 3, and a part that starts with a non-digit counts
            // as 0.
            int x = i < a.length ? parseLeadingInt(a[i]) : 0;
            int y = i < b.length ? parseLeadingInt(b[i]) : 0;
            if (x != y)
                return x > y ? 1 : -1;
        }
        return 0;
    }

    static int parseLeadingInt(String s) {
        int n = 0;
        for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)); i++)
            n = n * 10 + (s.charAt(i) - '0');
        return n;
    }

    /** The Android id of the device. */
    public static String getUniqueId() {
        return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no active network; otherwise isConnected
        // decides.
        return info != null && info.isConnected();
    }

    /** Screen width in physical pixels. */
    public static int getScreenWidth() {
        if (AppContext.context != null)
            return context().getResources().getDisplayMetrics().widthPixels;
        // Off Android this is the libGDX window width.
        return Gdx.graphics.getWidth();
    }

    /** Screen height in physical pixels. */
    public static int getScreenHeight() {
        if (AppContext.context != null)
            return context().getResources().getDisplayMetrics().heightPixels;
        return Gdx.graphics.getHeight();
    }

    /**
     * The parameters that identify the app and device to the servers (package, version, device id,
     * country, launch count); full adds the device model, OS version, language and screen size.
     */
    public static ParamMap getDeviceParams(boolean full) {
        ParamMap params = new ParamMap();
        params.put("packageName", getPackageName());
        // If the package info cannot be read, the version keys are just missing and the other
        // parameters are still sent.
        try {
            PackageInfo info = packageInfo();
            params.put("appVersion", info.versionCode);
            params.put("appVersionName", info.versionName);
        } catch (Exception e) {
            Logger.error("Utils2->getDeviceParams", e);
        }
        params.put("deviceUID", getUniqueId());
        params.put("platform", "android");
        // A country code set by the app wins; otherwise the country of the JVM default locale is
        // used.
        params.put("country", AppContext.countryCode != null ? AppContext.countryCode : Locale.getDefault().getCountry());
        params.put("launchCount", AppContext.launchCount);
        if (full) {
            // full needs the Android context for the display metrics.
            DisplayMetrics dm = context().getResources().getDisplayMetrics();
            params.put("deviceModel", Build.MODEL);
            params.put("manufacturer", Build.MANUFACTURER);
            params.put("osVersion", Build.VERSION.RELEASE);
            params.put("language", Locale.getDefault().getLanguage());
            params.put("screenWidth", dm.widthPixels);
            params.put("screenHeight", dm.heightPixels);
        }
        return params;
    }

    /** "&key=value" for every entry with a value, URL-encoded, in the map's order. */
    public static String toQueryString(ParamMap params) {
        StringBuilder sb = new StringBuilder();
        // keys() is a snapshot, so a key removed in the meantime gives null and is skipped like
        // any null value.
        for (Object key : params.keys()) {
            Object value = params.get(key);
            if (value == null)
                continue;
            try {
                // Every pair starts with '&', so the result begins with '&'. With a=1 and b="x y"
                // it is "&a=1&b=x+y", since URLEncoder writes a space as '+'.
                sb.append('&').append(URLEncoder.encode(key.toString(), "UTF-8"))
                  .append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
            } catch (Exception e) {
                Logger.error("Utils2->toQueryString", e);
            }
        }
        return sb.toString();
    }

    // ---- browser, HTTP, files ----

    /** True when some app can open a web link. */
    public static boolean canOpenBrowser() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        return intent.resolveActivity(context().getPackageManager()) != null;
    }

    public static void openInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(AppContext.context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context().startActivity(intent);
    }

    /**
     * Sends a request and returns the response body, or null on failure or a status other than
     * 2xx. body (may be null) is sent form-encoded; blocks the calling thread. The game.server
     * setting, when set, sends it to that server instead (PlatformService.serverUrl).
     */
    public static String httpRequest(String url, String body, String method) {
        HttpURLConnection conn = null;
        try {
            // serverUrl is applied before connecting; the log lines still show the url that was
            // passed in.
            conn = (HttpURLConnection) new URL(PlatformService.serverUrl(url)).openConnection();
            conn.setRequestMethod(method);
            // 15 s to connect and 30 s between reads. A server that stalls ends in an exception,
            // which is logged, and null is returned.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            // status / 100 keeps 200 to 299. A 204 passes and yields an empty string, while 304 or
            // 404 give null.
            if (status / 100 != 2) {
                Logger.log("Utils2->httpRequest " + url + " status " + status);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole body is collected before decoding, so a UTF-8 character split between two
            // buffer reads still decodes correctly.
            copy(in, bytes);
            in.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            Logger.error("Utils2->httpRequest " + url, e);
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            if (conn != null)
                conn.disconnect();
        }
    }

    /** Downloads url into the file at filePath (its folder is made); false (and no file) on failure. */
    public static boolean downloadFile(String url, String filePath) {
        HttpURLConnection conn = null;
        File file = new File(filePath);
        try {
            // A filePath without a parent folder makes getParentFile null; the exception is caught
            // and logged, and false is returned.
            file.getParentFile().mkdirs();
            // Unlike httpRequest, the url is used as given, without serverUrl.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() / 100 != 2)
                return false;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            copy(in, out);
            in.close();
            out.close();
            return true;
        } catch (Exception e) {
            Logger.error("Utils2->downloadFile " + url, e);
            // A partly written file is deleted, so a failed download leaves no file.
            file.delete();
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /** Copies an app asset ("assets/..." or a path inside the assets) to filePath; its folder is made. */
    public static boolean copyAsset(String assetPath, String filePath) {
        // "assets/ui/a.png" and "ui/a.png" both open ui/a.png, because AssetManager paths are
        // relative to the assets folder.
        String path = assetPath.startsWith("assets/") ? assetPath.substring("assets/".length()) : assetPath;
        try {
            new File(filePath).getParentFile().mkdirs();
            InputStream in = context().getAssets().open(path);
            OutputStream out = new FileOutputStream(filePath);
            copy(in, out);
            in.close();
            out.close();
            return true;
        } catch (Exception e) {
            Logger.error("Utils2->copyAsset " + assetPath, e);
            new File(filePath).delete();
            return false;
        }
    }

    /** Deletes dir with everything in it; true when it is gone. */
    public static boolean deleteDir(File dir) {
        // listFiles is null for a plain file or an unreadable folder; then only the entry itself
        // is deleted.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children)
                deleteDir(child);
        }
        // A dir that is already gone also counts as success, so deleting twice returns true both
        // times.
        return dir.delete() || !dir.exists();
    }

    static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        // Copies in 8 KB chunks until read returns -1; the caller closes both streams.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }
}
