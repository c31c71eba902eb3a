// Stand-in for the Firebase remote-config wrapper app.services.remote.push.firebase.FirebaseSetup that
// app.data.AnalyticsClient extends (outside code; no registry serves it): nothing is fetched, values
// come from the defaults the game puts and from com.game.engine.remoteconfig.RemoteConfig.
package app.services.remote.push.firebase;

import com.game.engine.remoteconfig.RemoteConfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseSetup {

    /** Told when the (here immediate) fetch of the remote values is done. */
    public interface Listener {
        void onComplete();
    }

    /** Default values by key, used when no remote value is present. */
    public static Map<String, Object> defaults = new HashMap<>();
    public static Listener listener;

    public static void setListener(Listener l) {
        listener = l;
    }

    public static void initialize() {
        System.out.println("[stand-in Firebase] initialize: no fetch, defaults " + defaults);
        if (listener != null) {
            listener.onComplete();
        }
    }

    /** The remote value for key, else the default put for it, else def. */
    public static String getString(String key, String def) {
        Object v = RemoteConfig.values.get(key);
        if (v == null) {
            v = defaults.get(key);
        }
        String res = v != null ? v.toString() : def;
        System.out.println("[stand-in Firebase] getString " + key + " -> " + res);
        return res;
    }
}
