// Stand-in for the maker's SDK class com.game.engine.services.firebase.setup.RemoteConfigFetcher (Firebase
// remote config fetch; no registry serves it): it fetches nothing, so RemoteConfig keeps the values it has.
package com.game.engine.services.firebase.setup;

import com.game.engine.remoteconfig.RemoteConfig;

public class RemoteConfigFetcher {
    public static void fetch() {
        System.out.println("[stand-in Firebase] remote config fetch: nothing fetched, " + RemoteConfig.values.keys().length + " values kept");
    }
}
