/*
 * Abstract TaskHandler subtype that declares no members of its own.
 */
package ad.manager;

public abstract class CacheBase extends TaskHandler {
}
