package app.game;

import app.data.SafeMap;
import app.effects.LevelObjectData;
import app.ui.group.Collider;
import com.badlogic.gdx.physics.box2d.Body;

/**
 * Factory interface for populating a LevelManager with game entities
 * of different types. Each method handles a specific category of entity creation.
 */
public interface EntityFactory {
    /** Creates a physics body from level object data. */
    Body createPhysicsBody(LevelManager levelManager, LevelObjectData levelObjectData);

    /** Creates special/custom object entities. */
    void createCustomObject(LevelManager levelManager, SafeMap<String, String> properties, String objectName);

    /** Creates GUI entities. */
    void createGUIEntity(LevelManager levelManager, SafeMap<String, String> properties, String objectName);

    /** Creates physics joint connections between entities. */
    void createPhysicsJoint(LevelManager levelManager, LevelObjectData levelObjectData);

    /** Called after an entity has been created. */
    void onEntityCreatedEvent(LevelManager levelManager, GameEntity entity);

    /** Called after a collider shape has been created from a collider record. */
    void onColliderCreatedEvent(Collider collider, SafeMap<String, String> script);

    /** Creates standard game objects. */
    void createGameObject(LevelManager levelManager, SafeMap<String, String> properties);
}
