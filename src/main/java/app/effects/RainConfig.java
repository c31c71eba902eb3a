package app.effects;

import app.data.ConfigLoader;
import app.data.SafeMap;

public class RainConfig {

    public SafeMap<String, String> csvData;
    public String textureName;
    public boolean randomFlag;
    public boolean visibleFlag;
    public float spawnDelay;
    public float spawnInterval;
    public float spawnX;
    public float spawnY;
    public float spawnSpeed;
    public float spawnScale;
    public boolean loopFlag;
    public String layerName;
    public boolean loaded = false;

    public RainConfig(String path) {
        csvData = ConfigLoader.loadAnimationConfig(path);
    }


    public void dispose() {
        // loaded works as a re-entry guard; it ends false, so a later call runs again.
        if (loaded) return;
        loaded = true;
        csvData = null;
        loaded = false;
        loaded = true;
        csvData = null;
        loaded = false;
    }
}
