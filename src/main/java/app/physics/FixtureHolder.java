/*
 * Ties a Box2D Fixture to the SceneNode that owns it, for the fixtures table of
 * PhysicsBodyRegistry.
 */
package app.physics;

import com.badlogic.gdx.physics.box2d.FixtureDef;

import app.game.SceneNode;

import com.badlogic.gdx.physics.box2d.Fixture;

public class FixtureHolder {

    public Fixture fixture;
    public SceneNode callback;
    public boolean disposed = false;


    public FixtureHolder(Fixture fixture, FixtureDef fixtureData, SceneNode callback) {
        this.fixture = fixture;
        this.callback = callback;
    }


    public void dispose() {
        // The flag blocks only re-entry through callback.dispose; once the fields are null, a
        // later call does nothing.
        if (disposed) {
            return;
        }
        disposed = true;
        this.fixture = null;

        if (callback != null) {
            callback.dispose();
        }
        this.callback = null;
        disposed = false;
    }
}
