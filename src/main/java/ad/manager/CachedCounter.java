package ad.manager;

import app.util.KeyValueStore;
import app.editor.Logger;

/**
 * Counter whose value is kept in persistent storage under a key built
 * from a base name, an id and a suffix.
 */
public class CachedCounter {
    public String key, baseName, suffix;
    // Value loaded from storage; written back by save()
    public int initialCount;
    public int step;
    // Value given at construction; default for loading, written back by reset()
    public int count;
    public boolean dirty, enabled;

    public CachedCounter(String name, int step_size, int max_count, String suffixParam){
        baseName = name;
        step = step_size;
        initialCount = max_count;
        count = max_count;
        dirty = false;
        suffix = suffixParam;
    }
    /**
     * An empty keySuffix drops its segment: base "hits", keySuffix "p7", suffix "d" gives
     * "hits_p7_d", while keySuffix "" gives "hits_d". A null keySuffix throws
     * NullPointerException.
     */
    public final String buildKey(String base, String keySuffix) {
        return keySuffix.equals("") ? base + "_" + suffix :
                                      base + "_" + keySuffix + "_" + suffix;
    }
    /**
     * Returns the stored integer, or count when nothing is stored. On reset the entry is removed
     * and count is returned. A stored value that is not an integer throws NumberFormatException.
     */
    public final int loadCount(boolean isReset) {
        int localCount = count;
        
        if(isReset){
            Logger.log("<<CachedCount>> Resetting cached count in storage for " + key);
            if(key != null){
                KeyValueStore.remove(key);
            }
            Logger.log("<<CachedCount>> Value in storage = " + KeyValueStore.get(key, "INVALID"));
        }else{
            localCount = Integer.parseInt(KeyValueStore.get(key, String.valueOf(localCount)));

            Logger.log("<<CachedCount>> (" + key + ") value = (" + localCount + ")");
        }
        
        return localCount;
    }

    public void reset() {
        Logger.log("<<CachedCount>>Resetting");
        Logger.log("<<CachedCount>> (" + key + ") value = (" + count + ")");
        if(key != null){
            KeyValueStore.put(key, String.valueOf(count));
        }
    }

    /**
     * Save the cached counter in persistent storage
     */
    public void save() {
        Logger.log("<<CachedCount>> Saving cache count in storage");
        if(key != null){
            KeyValueStore.put(key, String.valueOf(initialCount));
        }
    }

    /**
     * Builds the storage key for the given id and loads the counter,
     * removing the stored value first when isReset is set.
     *
     * @return cached counter
     */
    public CachedCounter init(String promoId, boolean isReset) {
        // The key must be built first, since loadCount reads it.
        key = buildKey(baseName, promoId);
        initialCount = loadCount(isReset);

        return this;
    }
}
