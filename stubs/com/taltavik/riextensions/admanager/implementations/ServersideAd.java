// Stand-in for the studio's ad-network extension com.taltavik.riextensions.admanager.implementations.ServersideAd
// (not public; no registry serves it). It loads the ad orders from the local server (stubs/server/LocalServer,
// which serves stubs/server/adorders.json) and is itself the one ad class it registers: it asks the server for
// a fill, shows nothing, and reports the ad closed at once through AdManager's own callbacks.
package com.taltavik.riextensions.admanager.implementations;

import ad.manager.AdManager;
import ad.manager.CacheBase;

import app.AppContext;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ServersideAd extends CacheBase {

    /** The "name" the ad orders use for this ad class. */
    public static final String NAME = "serverside";

    /** Base URL of the ad server: a placeholder host, which the game.server setting replaces (the local server). */
    private static String serverUrl() {
        return app.data.PlatformService.serverUrl("https://ads.example");
    }

    /**
     * Registers the ad class in AdManager.adClasses and loads the ad orders into
     * AppContext.adOrders on a thread (AdManager.fetchAdOrders waits for them).
     */
    public static void e() {
        AdManager.adClasses.put(NAME, ServersideAd.class);
        new Thread() {
            public void run() {
                loadAdOrders();
            }
        }.start();
    }

    private static void loadAdOrders() {
        String body = httpGet(serverUrl() + "/RemoteAds/getAdOrders.php");
        if (body == null) {
            log("no ad orders from " + serverUrl());
            return;
        }
        try {
            AppContext.adOrders = new JSONObject(body);
            log("ad orders loaded");
        } catch (Exception ex) {
            log("bad ad orders: " + ex);
        }
    }

    private volatile boolean loaded, shown;

    /** Load: the server answers 200 for a fill and 204 for none; no answer is no fill too. */
    @Override
    public boolean matches(String spot, String adUnitId) {
        shown = false;
        try {
            loaded = httpGet(serverUrl() + "/RemoteAds/getAd.php?spot=" + URLEncoder.encode(spot, "UTF-8") + "&adUnitId=" + URLEncoder.encode(adUnitId, "UTF-8")) != null;
        } catch (Exception ex) {
            loaded = false;
        }
        log((loaded ? "loaded " : "no fill ") + spot + " / " + adUnitId);
        return loaded;
    }

    /** Show: nothing is drawn; anything but a banner is closed at once, which lets the game go on. */
    @Override
    public void process(String spot) {
        log("shown (nothing to see) " + spot);
        shown = true;
        loaded = false;
        if (!spot.contains("banner")) {
            AdManager.resetCurrentState();
        }
    }

    /** Whether the last show happened. */
    @Override
    public boolean isReady() {
        return shown;
    }

    @Override
    public void reset() {
        loaded = false;
        shown = false;
    }

    private static void log(String msg) {
        System.out.println("[stand-in ads] " + msg);
    }

    /** Body of a 200 answer, or null for any other status or failure. */
    private static String httpGet(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            if (c.getResponseCode() != 200) {
                return null;
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception ex) {
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
