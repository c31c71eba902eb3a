package app.game;

/**
 * Listener interface for entity lifecycle events in the level manager.
 */
public interface EntityListener {
    /** Called when a new entity has been created. */
    void onEntityCreated(GameEntity entity);

    /** Called when an entity has been destroyed. */
    void onEntityDestroyed(GameEntity entity);
}
