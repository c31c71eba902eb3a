/*
 * Ties a Box2D Body and its BodyDef to the SceneNode that owns it, so PhysicsBodyRegistry can keep
 * them under one name and release them together.
 */
package app.physics;

import com.badlogic.gdx.physics.box2d.BodyDef;

import app.game.SceneNode;

import com.badlogic.gdx.physics.box2d.Body;

public class BodyHolder {

    public Body body;
    public BodyDef bodyData;
    public SceneNode callback;
    public boolean disposed = false;


    public BodyHolder(Body body, BodyDef bodyData, SceneNode callback) {
        this.body = body;
        this.bodyData = bodyData;
        this.callback = callback;
    }


    public void dispose() {
        // disposed is true only while this runs, so a nested call reached through callback.dispose
        // returns at once. Afterwards the nulled fields make a repeat call dispose nothing.
        if (disposed) {
            return;
        }
        disposed = true;
        this.body = null;
        this.bodyData = null;

        if (callback != null) {
            callback.dispose();
        }
        this.callback = null;
        disposed = false;
    }
}
