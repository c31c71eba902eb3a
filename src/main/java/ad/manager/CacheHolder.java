/*
 * Holds one TaskHandler cache reference together with a validity flag.
 */
package ad.manager;

public class CacheHolder {
    public TaskHandler cache;
    public boolean valid;
}
